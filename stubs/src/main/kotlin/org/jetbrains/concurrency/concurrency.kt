// Stand-in for the host (IDE platform util): called members only.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

/** A result that arrives later. */
class Promise<T>(val future: CompletableFuture<T> = CompletableFuture()) {
  /** Runs [action] with the value once the promise succeeds; not when it fails. */
  fun onSuccess(action: (T) -> Unit): Promise<T> = Promise(future.thenApply { value -> value.also(action) })

  companion object {
    @JvmStatic
    fun <T> resolved(value: T): Promise<T> = Promise(CompletableFuture.completedFuture(value))
  }
}
