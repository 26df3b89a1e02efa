// Stand-in for the host (user focus of a shared session): called members only.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import standin.host.HostLog

/** The local user's focus: the active tool window, and highlighting where another user is. */
class UserFocusManager(private val project: Project) {
  @Volatile
  private var activeToolWindowId: String? = null

  fun getCurrentActiveToolWindowId(): String? = activeToolWindowId

  fun setCurrentActiveToolWindowId(id: String?) { activeToolWindowId = id }

  fun highlightFocus(focus: RdToolWindowFocusLocation) =
    HostLog.event("focus highlighted: ${(focus.path + listOfNotNull(focus.contentTabName)).joinToString(" / ")}")

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserFocusManager =
      synchronized(project) { project.getUserData(KEY) ?: UserFocusManager(project).also { project.putUserData(KEY, it) } }
    private val KEY = com.intellij.openapi.util.Key.create<UserFocusManager>("UserFocusManager")
  }
}
