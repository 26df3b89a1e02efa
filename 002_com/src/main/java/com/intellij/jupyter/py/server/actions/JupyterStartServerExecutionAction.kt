/*
 * Starts one managed server configuration fixed at construction instead of looking one up from the
 * event. Enablement depends only on whether that configuration's current execution is started.
 */
package com.intellij.jupyter.py.server.actions

import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.py.server.JupyterServerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent

internal class JupyterStartServerExecutionAction(
  private val managedServerConfiguration: JupyterManagedServerConfiguration) : JupyterStartServerActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    JupyterServerService.getInstance().startManagedServer(managedServerConfiguration)
  }

  /**
   * Enabled until the service provider reports a started execution for this configuration,
   * including while no execution exists.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = !isJupyterServerStarted(managedServerConfiguration)
  }

  /**
   * Update runs on a background thread, so the execution lookup stays off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
