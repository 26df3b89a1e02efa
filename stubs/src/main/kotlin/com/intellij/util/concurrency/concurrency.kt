// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val service = Executors.newCachedThreadPool { r -> Thread(r, "app pool").apply { isDaemon = true } }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = service
}
