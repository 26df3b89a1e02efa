/*
 * Provides an action that opens a Jupyter console for a notebook: update enables it only when the
 * file has a runtime session and no console view exists yet, and actionPerformed asks the shared
 * console service to show the console.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterEditorActionsUtils
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterRuntimeService

class JupyterConsoleShowAction private constructor() : DumbAwareAction(JupyterBundle.message("action.open.JupyterConsole.text")) {

  /**
   * Fetched once when the action is created and shared by update and actionPerformed.
   */
  private val service = service<JupyterConsoleService>()

  override fun update(event: AnActionEvent) {
    // Looked up through the notebook helper, whereas the session below uses the event's virtual
    // file.
    val consoleView = service.getConsoleView(JupyterEditorActionsUtils.getNotebookFile(event), false)
    val project = event.project
    if (project == null) {
      event.presentation.isEnabled = false
      return
    }
    val file = event.getData(CommonDataKeys.VIRTUAL_FILE)
    if (file == null) {
      event.presentation.isEnabled = false
      return
    }

    val notebookSession = JupyterRuntimeService.getInstance(project).getSession(file)

    event.presentation.isEnabled = consoleView == null && notebookSession != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on a background thread rather than the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    // A missing project or notebook file makes the action do nothing.
    val notebookFile = JupyterEditorActionsUtils.getNotebookFile(event) ?: return
    service.showConsoleViewContent(project, notebookFile)
  }
}
