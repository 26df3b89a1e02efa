// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

interface ToolWindowEx : ToolWindow {
  val decorator: InternalDecoratorImpl?
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    @JvmField
    val TOPIC: Topic<ToolWindowManagerListener> = Topic("tool windows", ToolWindowManagerListener::class.java)
  }
}

/** An indicator that hands its cancel on to its state delegates. */
open class ProgressIndicatorEx : ProgressIndicator() {
  private val delegates = CopyOnWriteArrayList<ProgressIndicatorEx>()

  fun addStateDelegate(delegate: ProgressIndicatorEx) { delegates += delegate }

  override fun cancel() {
    super.cancel()
    delegates.forEach { it.cancel() }
  }
}
