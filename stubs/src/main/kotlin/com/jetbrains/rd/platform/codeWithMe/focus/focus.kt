// Stand-in for the host (user focus of a shared session): called members only.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import standin.host.HostLog

/** The local user's focus: the active tool window, and highlighting where another user is. */
class UserFocusManager(private val project: Project) {
  /** The stand-in has no focus: the active tool window is a shown one. */
  fun getCurrentActiveToolWindowId(): String? = ToolWindowManager.getInstance(project).let { manager ->
    manager.toolWindowIds.lastOrNull { manager.getToolWindow(it)?.isVisible == true }
  }

  fun highlightFocus(focus: RdToolWindowFocusLocation) =
    HostLog.event("focus highlighted: ${(focus.path + listOfNotNull(focus.contentTabName)).joinToString(" / ")}")

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserFocusManager =
      synchronized(project) { project.getUserData(KEY) ?: UserFocusManager(project).also { project.putUserData(KEY, it) } }
    private val KEY = com.intellij.openapi.util.Key.create<UserFocusManager>("UserFocusManager")
  }
}
