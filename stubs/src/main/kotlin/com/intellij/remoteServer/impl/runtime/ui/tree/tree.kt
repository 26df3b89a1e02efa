// Stand-in for the host (the Services view's server tree): called members only.
package com.intellij.remoteServer.impl.runtime.ui.tree

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.remoteServer.runtime.Deployment
import com.intellij.remoteServer.runtime.ServerConnection
import standin.host.HostLog

/** A deployment shown in the tree. */
class DeploymentNode(val deployment: Deployment) {
  companion object {
    @JvmField
    val DATA_KEY: DataKey<DeploymentNode> = DataKey.create("serversTreeDeploymentNode")
  }
}

/** Selects a deployment in the tree by its connection, name and group. */
open class ServersTreeNodeSelector {
  @Volatile
  var selectedNode: DeploymentNode? = null
    private set

  open fun select(connection: ServerConnection<*>, deploymentName: String, groupName: String?) {
    val deployment = connection.deployments.firstOrNull { it.name == deploymentName }
    selectedNode = deployment?.let { DeploymentNode(it) }
    HostLog.event("services view: ${if (deployment != null) "selected" else "no node"} ${connection.server.name}/${groupName ?: ""}/$deploymentName")
  }
}
