// Stand-in for the host (Jupyter plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import standin.host.Background

private val scope get() = Background.scope

/** Runs [block] on the IO threads, as the host's background work. */
fun launchIO(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(Dispatchers.IO, block = block)

fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(Dispatchers.Default, block = block)

/** Runs [block] on the UI thread, as the host's background work. */
fun launchEdt(block: suspend CoroutineScope.() -> Unit): Job =
  scope.launch(Dispatchers.EDT, block = block)
