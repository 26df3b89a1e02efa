// Stand-in for the host (IDE platform, progress): called members only.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.Future

object ProgressIndicatorUtils {
  /** Waits for [future]; its failure is thrown as an ExecutionException. */
  @JvmStatic
  fun <T> awaitWithCheckCanceled(future: Future<T>, indicator: ProgressIndicator): T = future.get()
}

/** An indicator that others can follow: a state delegate hears its cancel. */
abstract class AbstractProgressIndicatorExBase : com.intellij.openapi.wm.ex.ProgressIndicatorEx() 
