// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

class ProcessCanceledException : RuntimeException()

class ProgressManager private constructor() {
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

/** Runs blocking [action] with a progress indicator bound to the calling coroutine. */
suspend fun <T> coroutineToIndicator(action: () -> T): T = action()
