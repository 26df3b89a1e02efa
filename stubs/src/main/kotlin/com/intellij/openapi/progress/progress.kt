// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.progress

import kotlinx.coroutines.launch

/** Runs blocking [action] with a progress indicator bound to the calling coroutine. */
suspend fun <T> coroutineToIndicator(action: () -> T): T = action()

/** Shows the progress of a task and lets the person cancel it. */
open class ProgressIndicator {
  @Volatile
  var isCanceled: Boolean = false
    private set
  var text: String? = null

  fun cancel() { isCanceled = true }
}

class EmptyProgressIndicator : ProgressIndicator()

/** A task that runs on a background thread with its own indicator. */
abstract class Task(val project: com.intellij.openapi.project.Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Backgroundable(project: com.intellij.openapi.project.Project?, title: String, val canBeCancelled: Boolean = true) : Task(project, title)
}

class ProgressManager private constructor() {
  /** Runs [task] on a background thread, as the IDE's background tasks do (the start waits for it before it closes). */
  fun run(task: Task) {
    standin.host.HostLog.event("background task: ${task.title}")
    standin.host.Background.scope.launch(kotlinx.coroutines.Dispatchers.IO) { task.run(EmptyProgressIndicator()) }
  }

  companion object {
    private val instance = ProgressManager()
    @JvmStatic
    fun getInstance(): ProgressManager = instance
  }
}

/** Runs a coroutine from blocking code, waiting for it. */
fun <T> runBlockingMaybeCancellable(block: suspend kotlinx.coroutines.CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = block)
