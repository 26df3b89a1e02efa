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

abstract class Task(project: Project?, val title: String) {
  /** A task the user waits for; the stand-in runs it at once, on the calling thread. */
  abstract class Modal(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title) {
    abstract fun run(indicator: ProgressIndicator)

    fun queue() {
      ProgressIndicatorProvider.current.set(ProgressIndicator())
      try { run(ProgressIndicatorProvider.current.get()!!) } finally { ProgressIndicatorProvider.current.remove() }
    }
  }

  abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean = true) : Task(project, title) {
    abstract fun run(indicator: ProgressIndicator)
  }
}

/** The person cancelled what was running. */
class ProcessCanceledException : RuntimeException()

/** Runs background tasks; the stand-in runs each one to its end on the calling thread. */
class ProgressManager private constructor() {
  fun run(task: Task.Backgroundable) {
    HostLog.event("background task: ${task.title}")
    task.run(ProgressIndicator())
  }

  fun run(task: Task.Modal) {
    HostLog.event("modal task: ${task.title}")
    task.queue()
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

class EmptyProgressIndicator : ProgressIndicator()

/** Runs a coroutine from blocking code, waiting for it. */
fun <T> runBlockingMaybeCancellable(block: suspend kotlinx.coroutines.CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = block)
object ProgressIndicatorProvider {
  /** The indicator of the modal task running on this thread, if any. */
  @JvmStatic fun getGlobalProgressIndicator(): ProgressIndicator? = current.get()
  internal val current = ThreadLocal<ProgressIndicator?>()
}
