// Stand-in for the host (rd helpers of the IDE platform): called members only.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.lifetime.Lifetime

/** The project's lifetime: it ends when the project closes. */
@get:JvmName("projectLifetime")
val Project.lifetime: Lifetime get() = getLifetime()

fun Project.getLifetime(): Lifetime = synchronized(this) {
  getUserData(LIFETIME) ?: createLifetime().also { putUserData(LIFETIME, it) }
}

private val LIFETIME = com.intellij.openapi.util.Key.create<Lifetime>("project.lifetime")

object IdeaRdLoggerFactor : ILoggerFactory
