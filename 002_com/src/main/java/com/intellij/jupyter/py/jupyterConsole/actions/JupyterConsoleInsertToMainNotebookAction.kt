package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * Copies the selected cell of the main notebook into its console as a new cell.
 */
class JupyterConsoleInsertToMainNotebookAction : AnAction() {

  /**
   * Shows the action only when the context's notebook file carries the console marker.
   */
  override fun update(e: AnActionEvent) {
    val consoleVirtualFile = getConsoleVirtualFile(e) ?: run {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isEnabledAndVisible = consoleVirtualFile.getUserData(JupyterConsoleUtil.JUPYTER_CONSOLE_KEY) == true
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Any missing piece (cell selection, Jupyter editor, backed console file, console view) ends the
   * action without doing anything.
   */
  override fun actionPerformed(e: AnActionEvent) {
    // get selected cell
    val cellData = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    // get selected cell content
    val currentCellEditor = e.dataContext.getJupyterEditor() ?: return
    val code = cellData.getContentText(currentCellEditor)

    // get the console notebook file
    val consoleVirtualFile = getConsoleVirtualFile(e) ?: return
    // The console lookup is keyed by a backed file, so files that are not backed are ignored.
    val backedConsoleVirtualFile = BackedNotebookVirtualFile.takeIfBacked(consoleVirtualFile) ?: return
    // get the corresponding console
    val serviceClass = JupyterConsoleService::class.java
    val consoleService = ApplicationManager.getApplication().getService(serviceClass)
                         ?: throw RuntimeException("Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
    val consoleView = consoleService.getConsoleView(backedConsoleVirtualFile) ?: return
    // add code as a new cell in the console
    with(consoleView) {
      // The main notebook's editor goes along with the code. It is null when that file's first
      // editor is not a Jupyter editor.
      this.addNewCell(code, getMainEditor(this))
    }
  }

  /**
   * Uses the first editor opened for the console's real notebook file. The result is null when
   * none is open or that editor is not a JupyterFileEditor.
   */
  private fun getMainEditor(consoleView: JupyterConsoleView): Editor? = FileEditorManager.getInstance(consoleView.project).getEditors(
      consoleView.realNotebookVirtualFile.file).firstOrNull().let { fileEditor ->
    return@let (fileEditor as? JupyterFileEditor)?.editor
  }

  /**
   * Both update and actionPerformed resolve the console file through this same data-context
   * lookup.
   */
  private fun getConsoleVirtualFile(e: AnActionEvent): VirtualFile? = e.dataContext.getJupyterNotebookFile()?.file
}
