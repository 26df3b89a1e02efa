// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService

object AppExecutorUtil {
  /** The host's pooled threads, which the start waits for before it closes the project. */
  @JvmStatic
  fun getAppExecutorService(): ExecutorService = standin.host.Background.pool
}
