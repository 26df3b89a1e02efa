// Stand-in for the host (the Services view of remote servers): called members only.
package com.intellij.remoteServer.impl.runtime.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector
import com.intellij.remoteServer.runtime.ServerConnectionManager

class RemoteServersDeploymentManager private constructor() {
  val nodeSelector: ServersTreeNodeSelector = ServersTreeNodeSelector()

  /** Selects `server/deployment` as a click in the view does: connecting the server first. */
  fun select(path: String) {
    val server = RemoteServersManager.getInstance().getServers().firstOrNull { it.name == path.substringBefore('/') } ?: return
    val connection = ServerConnectionManager.getInstance().getOrCreateConnection(server)
    connection.connect { connection.computeDeployments { nodeSelector.select(connection, path.substringAfter('/'), null) } }
  }

  companion object {
    private val KEY = Key.create<RemoteServersDeploymentManager>("services view")

    @JvmStatic
    fun getInstance(project: Project): RemoteServersDeploymentManager =
      synchronized(KEY) { project.getUserData(KEY) ?: RemoteServersDeploymentManager().also { project.putUserData(KEY, it) } }
  }
}
