/*
 * Opens the console for the notebook in the current editor or, when the service already has a view
 * for it, shows and focuses that view. Enablement comes from the shared canCreateConsole check,
 * and the action runs only on the backend.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification

class JupyterPyOpenConsoleAction : JupyterBaseConsoleAction(), ActionRemoteBehaviorSpecification.BackendOnly {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    val editor = e.getEditor() ?: return
    val notebookFile = editor.getNotebookFile() ?: return
    // The service holds one console view per notebook file. A missing view goes to
    // showConsoleViewContent, and an existing one is shown and focused.
    when (val jupyterConsoleView = service.getConsoleView(notebookFile)) {
      null -> {
        service.showConsoleViewContent(project, notebookFile)
      }
      else -> {
        service.showAndFocusConsoleView(project, jupyterConsoleView)
      }
    }
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = canCreateConsole(e)
  }

}
