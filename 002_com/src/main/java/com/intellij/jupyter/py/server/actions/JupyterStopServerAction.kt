/*
 * Stops the managed Jupyter server whose configuration comes from the action event's context,
 * through the server service. This mirrors the start action's lookup with the opposite enablement
 * check.
 */
package com.intellij.jupyter.py.server.actions

import com.intellij.jupyter.core.jupyter.editor.getJupyterManagedServerConfiguration
import com.intellij.jupyter.py.server.JupyterServerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterStopServerAction : JupyterStopManageActionBase() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    e.getJupyterManagedServerConfiguration()?.let {
      JupyterServerService.getInstance().stopManagedServer(it)
    }
  }

  override fun update(e: AnActionEvent) {
    // Enabled only when a configuration exists and its current execution is started, so stop is
    // unavailable while a server is still starting.
    e.presentation.isEnabled = e.getJupyterManagedServerConfiguration()?.let { isJupyterServerStarted(it) } ?: false
  }
}
