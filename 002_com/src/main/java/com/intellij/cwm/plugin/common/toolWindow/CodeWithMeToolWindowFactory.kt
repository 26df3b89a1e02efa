/*
 * Holds the tool window id and builds a registration task for it whose content cannot be closed.
 */
package com.intellij.cwm.plugin.common.toolWindow

import com.intellij.openapi.wm.RegisterToolWindowTask

object CodeWithMeToolWindowFactory {
  const val TOOL_WINDOW_ID: String = "CodeWithMe"

  val toolWindowTask: RegisterToolWindowTask get() = RegisterToolWindowTask(TOOL_WINDOW_ID, canCloseContent = false)
}
