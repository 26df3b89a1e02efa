/*
 * Sends the text selected in a notebook cell to the console linked to that notebook. The console
 * is created first if needed. The action is offered only when canCreateConsole passes and the
 * selection lies inside one code cell.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCells
import com.intellij.notebooks.visualization.getSelectionLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor

class JupyterExecuteSelectedTextInConsoleAction : JupyterBaseConsoleAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    // If nothing is selected, nothing runs. The raw selected text is executed, together with the
    // editor it came from.
    val selectedText = editor.selectionModel.selectedText ?: return

    val jupyterEditor = e.getEditor() ?: return
    val notebookFile = jupyterEditor.getNotebookFile() ?: return
    val consoleView = getOrCreateConsoleView(project, notebookFile)
    consoleView.executeCode(selectedText, editor)
  }

  override fun update(e: AnActionEvent) {
    val applicable = canCreateConsole(e)
    val isCodeCell = e.getEditor()?.selectionInSingleCodeCell() ?: false
    e.presentation.isEnabledAndVisible = applicable && isCodeCell
  }

  /**
   * Collects the cells touched by the selected lines of every caret and removes duplicates. Two
   * carets in the same code cell give one cell and pass. A selection spanning a markdown cell and
   * a code cell gives two cells and fails.
   */
  private fun Editor.selectionInSingleCodeCell(): Boolean {
    if (this.selectionModel.selectedText == null) return false
    val notebookCellLines = NotebookCellLines.get(this)
    val selectedCells = this.caretModel.allCarets.flatMap { caret ->
      notebookCellLines.getCells(this.document.getSelectionLines(caret))
    }.distinct()
    // Together, isNotEmpty and size <= 1 mean exactly one cell, and that cell must be of type
    // CODE.
    return selectedCells.isNotEmpty() &&
           selectedCells.size <= 1 &&
           selectedCells.first().type == NotebookCellLines.CellType.CODE
  }
}
