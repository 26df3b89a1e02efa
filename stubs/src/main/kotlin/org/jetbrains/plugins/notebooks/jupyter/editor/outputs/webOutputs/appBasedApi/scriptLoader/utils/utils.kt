// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val scope = CoroutineScope(SupervisorJob())

/** Runs [block] on a background thread. */
fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(Dispatchers.Default, block = block)

/** Runs [block] on the UI thread; this host has none of its own, so it runs on one thread at a time, in order. */
fun launchEdt(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(edt, block = block)

private val edt = Dispatchers.Default.limitedParallelism(1)
