// Stand-in for the host (IDE platform, progress): called members only.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.CopyOnWriteArrayList

/** An indicator that hands its cancel on to its state delegates. */
open class ProgressIndicatorEx : ProgressIndicator() {
  private val delegates = CopyOnWriteArrayList<ProgressIndicatorEx>()

  fun addStateDelegate(delegate: ProgressIndicatorEx) { delegates += delegate }

  override fun cancel() {
    super.cancel()
    delegates.forEach { it.cancel() }
  }
}
