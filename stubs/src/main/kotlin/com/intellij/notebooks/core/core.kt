// Stand-in for the host (notebooks core plug-in): called members only.
package com.intellij.notebooks.core

import com.intellij.DynamicBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.PropertyKey

object NotebooksCoreBundle : DynamicBundle("messages.NotebooksCoreBundle") {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = "messages.NotebooksCoreBundle") key: String, vararg params: Any): String = getMessage(key, *params)
}

/**
 * Runs [action] every [tickerPeriodMs] in [scope]'s context until that scope ends (the project
 * closes); [invoke] runs it at once (one run at a time), gives its result and starts the period
 * again. The ticker is no work of the scope that anyone waits for: it has a job of its own.
 */
class ResettingPeriodicalRunner<T> private constructor(val scope: CoroutineScope, private val action: suspend () -> T) {
  @Volatile
  var tickerPeriodMs: Long = 10_000
  @Volatile
  private var lastRun = 0L
  private val mutex = Mutex()

  suspend fun invoke(): T = mutex.withLock {
    try { action() } finally { lastRun = System.currentTimeMillis() }
  }

  private fun start() {
    val ticker = CoroutineScope(scope.coroutineContext + Job()).launch {
      while (true) {
        val wait = lastRun + tickerPeriodMs - System.currentTimeMillis()
        if (wait > 0) delay(wait) else invoke()
      }
    }
    scope.coroutineContext[Job]?.invokeOnCompletion { ticker.cancel() }
  }

  companion object {
    fun <T> create(scope: CoroutineScope, action: suspend () -> T): ResettingPeriodicalRunner<T> =
      ResettingPeriodicalRunner(scope, action).also { it.start() }
  }
}

/** Holds [state]; [invoke] runs a block on it under one lock. */
class SynchronizedCriticalSection<S>(private val state: S) {
  operator fun <R> invoke(block: S.() -> R): R = synchronized(this) { state.block() }
}
