// Stand-in for the host (IDE platform util): called members only.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/** A result that arrives later. */
class Promise<T>(val future: CompletableFuture<T> = CompletableFuture()) {
  /** Runs [action] with the value once the promise succeeds; not when it fails. */
  fun onSuccess(action: (T) -> Unit): Promise<T> = Promise(future.thenApply { value -> value.also(action) })

  /** Runs [action] with the error once the promise fails; not when it succeeds. */
  fun onError(action: (Throwable) -> Unit): Promise<T> =
    Promise(future.whenComplete { _, error -> if (error != null) action((error as? CompletionException)?.cause ?: error) })

  /** Runs [action] when the promise is done, with its value or null when it failed. */
  fun onProcessed(action: (T?) -> Unit): Promise<T> =
    Promise(future.whenComplete { value, _ -> action(value) })

  companion object {
    @JvmStatic
    fun <T> resolved(value: T): Promise<T> = Promise(CompletableFuture.completedFuture(value))
  }
}
