/*
 * Base classes for Services view actions on Docker nodes. update shows and enables an action only
 * when the selected deployment's runtime is a container or image runtime, and actionPerformed
 * checks the type again before handing that runtime to the subclass.
 */
package com.intellij.docker.action

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode
import com.intellij.remoteServer.util.ApplicationActionUtils

/** An action on a container node of the Services view. */
abstract class ContainerActionBase : AnAction() {
  abstract fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime)

  /**
   * Consulted only once the runtime check has passed, since && stops at a false type test;
   * override it to disable the action for further reasons.
   */
  open fun isEnabled(node: DeploymentNode?): Boolean = true

  override fun update(e: AnActionEvent) {
    val node = ApplicationActionUtils.getDeploymentTarget(e)
    e.presentation.isEnabledAndVisible = node?.deployment?.runtime is DockerApplicationRuntime && isEnabled(node)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a matching runtime the action does nothing, so doPerformAction never gets null.
    val runtime = ApplicationActionUtils.getDeploymentTarget(e)?.deployment?.runtime as? DockerApplicationRuntime ?: return
    doPerformAction(e, runtime)
  }
}

/** An action on an image node of the Services view. */
abstract class ImageActionBase : AnAction() {
  abstract fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime)

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = ApplicationActionUtils.getDeploymentTarget(e)?.deployment?.runtime is DockerImageRuntime
  }

  override fun actionPerformed(e: AnActionEvent) {
    val runtime = ApplicationActionUtils.getDeploymentTarget(e)?.deployment?.runtime as? DockerImageRuntime ?: return
    doPerformAction(e, runtime)
  }
}

/** The node an action is invoked on, and the container it shows. */
class LoggingActionHelper(val node: DockerNodeTabs?, val applicationRuntime: DockerApplicationRuntime?)

/** The detail tabs of a node in a project. */
class DockerNodeTabs(val tabManager: com.intellij.docker.view.details.DockerTabManager)

object DockerActionUtils {
  @JvmStatic
  fun getLoggingActionHelper(e: AnActionEvent): LoggingActionHelper? {
    val project = e.project ?: return null
    val runtime = ApplicationActionUtils.getDeploymentTarget(e)?.deployment?.runtime as? DockerApplicationRuntime ?: return null
    return LoggingActionHelper(DockerNodeTabs(runtime.getTabManager(project)), runtime)
  }
}
