// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import standin.host.HostLog
import java.util.concurrent.ConcurrentHashMap

class ToolWindow internal constructor(val id: String) {
  /** Shows the window, then runs [onShown]. */
  fun show(onShown: Runnable?) {
    HostLog.event("tool window shown: $id")
    onShown?.run()
  }
}

/** A project's tool windows, registered by the plug-ins that bring them. */
class ToolWindowManager private constructor() {
  private val windows = ConcurrentHashMap<String, ToolWindow>()

  fun getToolWindow(id: String?): ToolWindow? = id?.let { windows[it] }
  fun registerToolWindow(id: String): ToolWindow = windows.computeIfAbsent(id) { ToolWindow(it) }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<ToolWindowManager>("tool.window.manager")

    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getUserData(KEY) ?: synchronized(project) {
      project.getUserData(KEY) ?: ToolWindowManager().also { project.putUserData(KEY, it) }
    }
  }
}
