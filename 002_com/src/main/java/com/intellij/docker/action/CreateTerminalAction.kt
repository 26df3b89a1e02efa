/*
 * Opens an interactive shell in a deployed container as a new numbered terminal tab. The action is
 * enabled only for deployments whose status is DEPLOYED. The tab is added to the node's tab
 * manager before the shell command is executed. When the exec future delivers a pipe, the pipe is
 * attached to the tab and the tab's content is selected on the UI thread.
 */
package com.intellij.docker.action

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import com.intellij.remoteServer.util.ApplicationActionUtils
import com.intellij.util.ui.UIUtil
import org.jetbrains.annotations.Nls

class CreateTerminalAction : ContainerActionBase() {
  override fun isEnabled(node: DeploymentNode?): Boolean {
    val deployment = ApplicationActionUtils.getDeployment(node)
    return deployment != null && deployment.status == DeploymentStatus.DEPLOYED
  }

  override fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    val helper = DockerActionUtils.getLoggingActionHelper(e)
    // Without a logging helper or a tab manager on its node, the action does nothing.
    if (helper != null) {
      val tabManager = helper.node?.tabManager
      if (tabManager != null) {
        val tabIndex = calculateTabIndex(tabManager)

        val terminalTab = CreateTerminalTab(tabManager, runtime, DockerBundle.message("CreateTerminalAction.tab.title", tabIndex))
        tabManager.addTab(terminalTab)
        val content = terminalTab.createContent()

        // This exec uses the helper's runtime. If that is null, the tab stays open without a pipe.
        helper.applicationRuntime?.exec(command)?.let { pipeFuture ->
          pipeFuture.thenAccept { dockerPipe ->
            terminalTab.attachPipe(dockerPipe)
            // thenAccept may run on a pool thread, so selecting the content is handed to the UI
            // thread.
            UIUtil.invokeLaterIfNeeded {
              tabManager.contentManager.setSelectedContent(content, true)
            }
          }
        }


      }
    }
  }

  private fun calculateTabIndex(manager: DockerTabManager): Int {
    val terminalTabs = manager.tabs.filterIsInstance<CreateTerminalTab>()
    // terminal tab titles carry their index in parentheses
    val max = terminalTabs.mapNotNull { tab ->
      Regex("\\((\\d+)\\)").find(tab.title)?.groups?.get(1)?.value?.toIntOrNull()
    }.maxOrNull() ?: 0
    // Titles containing (1) and (3) give 4, and no terminal tabs give 1, so gaps are never
    // refilled.
    return max + 1
  }

  /**
   * Kept as its own subclass so calculateTabIndex can pick out terminal tabs with
   * filterIsInstance.
   */
  private class CreateTerminalTab(manager: DockerTabManager, runtime: DockerApplicationRuntime, @Nls title: String) :
    DockerLoggingHandlerTab.Piped<DockerApplicationRuntime>(manager, runtime, title)

  companion object {
    // starts bash when the container has it, otherwise falls back to sh
    private const val command = "/bin/sh -c \"[ -e /bin/bash ] && (/bin/bash || exit 0) || /bin/sh\""
  }
}
