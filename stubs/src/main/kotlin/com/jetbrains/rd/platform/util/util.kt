// Stand-in for the host (rd platform integration): called members only.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.lifetime.Lifetime

/** Subscribes [handler] to [topic] while [lifetime] is alive. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val connection = connect()
  connection.subscribe(topic, handler)
  lifetime.onTermination { connection.disconnect() }
}

/** The project's lifetime: it ends when the project closes. */
@get:JvmName("projectLifetime")
val Project.lifetime: Lifetime get() = getLifetime()

fun Project.getLifetime(): Lifetime = synchronized(this) {
  getUserData(LIFETIME) ?: createLifetime().also { putUserData(LIFETIME, it) }
}

private val LIFETIME = com.intellij.openapi.util.Key.create<Lifetime>("project.lifetime")

object IdeaRdLoggerFactor : ILoggerFactory
