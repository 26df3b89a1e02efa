/*
 * Starts the managed Jupyter server whose configuration comes from the action event's context. The
 * action is enabled only when the event yields a configuration whose current execution is not in
 * the started state.
 */
package com.intellij.jupyter.py.server.actions

import com.intellij.jupyter.core.jupyter.editor.getJupyterManagedServerConfiguration
import com.intellij.jupyter.py.server.JupyterServerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterStartServerAction : JupyterStartServerActionBase() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    e.getJupyterManagedServerConfiguration()?.let {
      JupyterServerService.getInstance().startManagedServer(it)
    }
  }

  override fun update(e: AnActionEvent) {
    // With no configuration the action stays disabled. A server that is starting, stopped or
    // finished still counts as not started, so start stays enabled for those states.
    e.presentation.isEnabled = e.getJupyterManagedServerConfiguration()?.let { !isJupyterServerStarted(it) } ?: false
  }
}
