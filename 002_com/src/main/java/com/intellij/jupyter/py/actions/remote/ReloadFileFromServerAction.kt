/*
 * Reloads the selected remote Jupyter tree nodes from their server. update enables the action only
 * when every selected navigatable is a remote node and no selected authority node is unreachable.
 * actionPerformed then passes the remote nodes to the project's reload service.
 */
package com.intellij.jupyter.py.actions.remote

import com.intellij.jupyter.py.ui.remote.JupyterRemoteAuthorityNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.jupyter.py.ui.remote.JupyterRemoteNodeReloadService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

class ReloadFileFromServerAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)?.filterIsInstance<JupyterRemoteNode>()?.let {
      e.project?.service<JupyterRemoteNodeReloadService>()?.reloadNodes(it)
    }
  }

  override fun update(e: AnActionEvent) {
    val selectedFiles = e.getData(CommonDataKeys.NAVIGATABLE_ARRAY)
    if (selectedFiles == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    // && binds tighter than ||, so this is true for any non-remote item or any unreachable
    // authority node. An empty array gives false, which leaves the action enabled.
    val notServerFilesSelected = selectedFiles.any {
      it is JupyterRemoteAuthorityNode && !it.isReachable() || it !is JupyterRemoteNode
    }

    if (notServerFilesSelected) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isEnabledAndVisible = true
  }
}
