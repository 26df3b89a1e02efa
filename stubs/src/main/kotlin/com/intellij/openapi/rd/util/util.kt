// Stand-in for the host (rd coroutine bridges of the IDE platform): called members only.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Runs [block] on the UI thread (the stand-in has none: a default thread) while this lifetime lives. */
fun Lifetime.launchOnUi(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + context)
  onTermination { scope.cancel() }
  return scope.launch(block = block)
}

fun CoroutineScope.launchChildBackground(block: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, block = block)
