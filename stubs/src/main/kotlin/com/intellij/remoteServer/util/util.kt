// Stand-in for the host (remote servers: utilities): called members only.
package com.intellij.remoteServer.util

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.Computable
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode
import com.intellij.remoteServer.runtime.Deployment

class ServerRuntimeException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** Runs agent calls; the stand-in runs each at once on the calling thread. A failure of the agent is handed on as a [ServerRuntimeException]. */
class AgentTaskExecutor {
  fun <T> execute(computable: Computable<out T>): T =
    try {
      computable.compute()
    }
    catch (e: ServerRuntimeException) {
      throw e
    }
    catch (e: Exception) {
      throw ServerRuntimeException(e.message, e)
    }
}

object ApplicationActionUtils {
  @JvmStatic
  fun getDeployment(node: DeploymentNode?): Deployment? = node?.deployment

  /** The Services-view node the action is invoked on: from the event, else the one selected. */
  @JvmStatic
  fun getDeploymentTarget(e: AnActionEvent): DeploymentNode? =
    e.getData(DeploymentNode.DATA_KEY) ?: e.project?.let { RemoteServersDeploymentManager.getInstance(it).nodeSelector.selectedNode }
}
