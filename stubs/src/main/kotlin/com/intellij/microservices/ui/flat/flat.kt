// Stand-in for the host (microservices plug-in): called members only.
package com.intellij.microservices.ui.flat

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import standin.host.HostLog

/** The Endpoints tool window's list: here it logs the filter it is asked to show. */
class EndpointsView internal constructor() {
  fun showEndpoints(filter: String) {
    HostLog.event("endpoints shown: $filter")
  }
}

private val VIEW = com.intellij.openapi.util.Key.create<EndpointsView>("endpoints.view")

/** The view of the Endpoints tool window, when that window is there. */
fun getActiveEndpointsView(project: Project): EndpointsView? {
  ToolWindowManager.getInstance(project).getToolWindow("Endpoints") ?: return null
  return synchronized(project) { project.getUserData(VIEW) ?: EndpointsView().also { project.putUserData(VIEW, it) } }
}
