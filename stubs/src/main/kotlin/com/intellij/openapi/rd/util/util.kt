// Stand-in for the host (IDE platform, rd integration): called members only.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Runs [block] on the UI thread (the stand-in has none: a default thread) while this lifetime lives. */
fun Lifetime.launchOnUi(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + context)
  onTermination { scope.cancel() }
  return scope.launch(block = block)
}

fun CoroutineScope.launchChildBackground(block: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, block = block)

/** Runs [block] in the background while this lifetime is alive. */
fun Lifetime.launchNonUrgentBackground(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.Default, block = block)

/** Runs [block] on the UI thread as a child of this scope. */
fun CoroutineScope.launchChildOnUi(block: suspend CoroutineScope.() -> Unit): Job = launch(ui, block = block)

private val ui = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()
