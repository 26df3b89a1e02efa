// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.progress

/** Runs blocking [action] with a progress indicator bound to the calling coroutine. */
suspend fun <T> coroutineToIndicator(action: () -> T): T = action()

interface ProgressIndicator {
  var text: String?
  var fraction: Double
  val isCanceled: Boolean
}

object ProgressIndicatorProvider {
  /** The indicator of the task running on this thread, if any. */
  @JvmStatic fun getGlobalProgressIndicator(): ProgressIndicator? = current.get()
  internal val current = ThreadLocal<ProgressIndicator?>()
}

/** A background job with a title; the stand-in runs it at once, on the calling thread. */
abstract class Task(val project: com.intellij.openapi.project.Project?, val title: String, val canBeCancelled: Boolean) {
  abstract fun run(indicator: ProgressIndicator)

  fun queue() {
    val indicator = object : ProgressIndicator {
      override var text: String? = null
      override var fraction: Double = 0.0
      override val isCanceled: Boolean = false
    }
    ProgressIndicatorProvider.current.set(indicator)
    try { run(indicator) } finally { ProgressIndicatorProvider.current.remove() }
  }

  abstract class Modal(project: com.intellij.openapi.project.Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)
}
