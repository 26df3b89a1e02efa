// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import standin.host.HostLog

/** The stand-in's indicator: it keeps its text and is never cancelled. */
open class ProgressIndicator {
  @Volatile var text: String? = null
  @Volatile var isIndeterminate: Boolean = true
  val isCanceled: Boolean get() = false
}

abstract class Task(val project: Project?, val title: String) {
  abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean = true) : Task(project, title) {
    abstract fun run(indicator: ProgressIndicator)
  }
}

/** Runs background tasks; the stand-in runs each one to its end on the calling thread. */
class ProgressManager private constructor() {
  fun run(task: Task.Backgroundable) {
    HostLog.event("background task: ${task.title}")
    task.run(ProgressIndicator())
  }

  companion object {
    private val instance = ProgressManager()
    @JvmStatic
    fun getInstance(): ProgressManager = instance
  }
}

fun runBackgroundableTask(title: String, project: Project? = null, cancellable: Boolean = true, task: (ProgressIndicator) -> Unit) {
  ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, cancellable) {
    override fun run(indicator: ProgressIndicator) = task(indicator)
  })
}

/** Runs blocking [action] with a progress indicator bound to the calling coroutine. */
suspend fun <T> coroutineToIndicator(action: () -> T): T = action()
