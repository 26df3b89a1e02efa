// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import standin.host.HostLog

/** The stand-in's indicator: it keeps its text and fraction, and is cancelled by [cancel]. */
open class ProgressIndicator {
  @Volatile var text: String? = null
  @Volatile var isIndeterminate: Boolean = true
  @Volatile var fraction: Double = 0.0
  @Volatile var isCanceled: Boolean = false
    private set

  open fun cancel() { isCanceled = true }
  fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
}

abstract class Task(project: Project?, val title: String) {
  /** A task the user waits for; the stand-in runs it at once, on the calling thread. */
  abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title) {
    abstract fun run(indicator: ProgressIndicator)

    fun queue() {
      ProgressIndicatorProvider.current.set(ProgressIndicator())
      try { run(ProgressIndicatorProvider.current.get()!!) } finally { ProgressIndicatorProvider.current.remove() }
    }
  }

  abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean = true) : Task(project, title) {
    abstract fun run(indicator: ProgressIndicator)
  }
}

/** The person cancelled what was running. */
class ProcessCanceledException : RuntimeException()

/** Runs background tasks; the stand-in runs each one to its end on the calling thread. */
class ProgressManager private constructor() {
  private val current get() = ProgressIndicatorProvider.current

  /** The indicator of the process running on this thread, or a new one. */
  val progressIndicator: ProgressIndicator get() = current.get() ?: ProgressIndicator()

  /** Runs [process] on this thread with [indicator] as its indicator. */
  fun runProcess(indicator: ProgressIndicator, process: Runnable) {
    val previous = current.get()
    current.set(indicator)
    try { process.run() } finally { current.set(previous) }
  }

  fun run(task: Task.Backgroundable) {
    HostLog.event("background task: ${task.title}")
    task.run(ProgressIndicator())
  }

  fun run(task: Task.Modal) {
    HostLog.event("modal task: ${task.title}")
    task.queue()
  }

  /** Runs [process] on this thread; nothing here can cancel it. */
  fun runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: Project?): Boolean {
    process.run()
    return true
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
