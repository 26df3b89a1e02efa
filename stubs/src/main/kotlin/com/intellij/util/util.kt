// Stand-in for the host (IDE platform): called members only.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.atomic.AtomicLong

/** Which IDE runs: the `idea.platform.prefix` system property, as the IDE's launcher sets it. */
object PlatformUtils {
  @JvmStatic
  fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "idea")

  @JvmStatic
  fun isPyCharm(): Boolean = getPlatformPrefix().let { it == "Python" || it == "PyCharmCore" || it == "PyCharmEdu" }

  @JvmStatic
  fun isDataSpell(): Boolean = getPlatformPrefix() == "DataSpell"
}

class SmartList<E> : ArrayList<E>()

/** Modification stamps: each call gives a larger number. */
object LocalTimeCounter {
  private val counter = AtomicLong(System.currentTimeMillis())

  @JvmStatic
  fun currentTime(): Long = counter.incrementAndGet()
}

fun interface ThrowableRunnable<T : Throwable> {
  fun run()
}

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
