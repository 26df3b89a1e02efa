// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines as CellSplitter

/**
 * Inserts a new cell of [type] above or below the caret's cell of the notebook editor; its marker
 * line carries [header] ("#%% sql" for a code cell with header "sql"). The caret goes to the new
 * cell's first line.
 */
open class NotebookInsertCell(private val destination: ActionDestination, private val type: NotebookCellLines.CellType,
                              private val header: String) : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.getData(CommonDataKeys.EDITOR) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val document = editor.document
    val lines = document.text.split("\n")
    val cell = CellSplitter.intervals(lines).first { editor.caretModel.primaryCaret.logicalPosition.line in it.lines }
    val marker = NotebookCellLinesEditHelper.get(editor).markerOf(type) + " " + header
    when (destination) {
      ActionDestination.UP -> {
        document.insertString(document.getLineStartOffset(cell.lines.first), "$marker\n\n")
        editor.caretModel.moveToOffset(document.getLineStartOffset(cell.lines.first + 1))
      }
      ActionDestination.DOWN -> {
        document.insertString(document.getLineEndOffset(cell.lines.last), "\n$marker\n")
        editor.caretModel.moveToOffset(document.getLineStartOffset(cell.lines.last + 2))
      }
    }
  }
}

/** The same insertion, offered on the border between two cells. */
open class NotebookCellBorderInsertBelowAction(destination: ActionDestination, type: NotebookCellLines.CellType, header: String) :
  NotebookInsertCell(destination, type, header)
