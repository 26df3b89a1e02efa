// Stand-in for the host (IDE platform): called members only.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

/** A disposable that cancels this scope when disposed, and that is disposed when the scope ends. */
fun kotlinx.coroutines.CoroutineScope.asDisposable(): com.intellij.openapi.Disposable {
  val job = coroutineContext[kotlinx.coroutines.Job]!!
  val disposable = object : com.intellij.openapi.Disposable {
    override fun dispose() { job.cancel() }
  }
  job.invokeOnCompletion { com.intellij.openapi.util.Disposer.dispose(disposable) }
  return disposable
}
