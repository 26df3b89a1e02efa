/*
 * Stops one specific server execution held since construction by calling it directly, without
 * going through the server service. The action is enabled only while that execution's state is
 * started.
 */
package com.intellij.jupyter.py.server.actions

import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent

internal class JupyterStopServerExecutionAction(private val execution: JupyterServerExecution) : JupyterStopManageActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    execution.stopServer()
  }

  override fun update(e: AnActionEvent) {
    // Starting, stopped and finished states all leave the action disabled.
    e.presentation.isEnabled = execution.state.isStarted()
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
