/*
 * Navigates from a linked stack-trace line in cell output to the matching line of a notebook cell.
 * The link filter supplies the editor and notebook. On navigate, the target cell is looked up
 * first through the execution history and, failing that, by matching execution count and cell
 * length. The cell-relative line is then turned into a document line, and the editor is focused in
 * edit mode with the caret centered there.
 */
package com.intellij.jupyter.py.editor.outputs.error

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import org.jetbrains.plugins.notebooks.editor.JupyterExecutionHistoryProvider
import org.jetbrains.plugins.notebooks.fus.JupyterFeaturesCollector
import org.jetbrains.plugins.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import org.jetbrains.plugins.notebooks.ui.editor.actions.command.mode.setMode
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.getFirstContentLine

internal class JupyterCellHyperlinkInfo(
  private val executionCount: Int,
  private val cellLine: Int,
  filter: PythonLinkFilter,
) : HyperlinkInfo {

  private val editor = filter.editor

  private val notebook = filter.notebook

  private val cellLines = NotebookCellLines.get(editor)

  override fun navigate(project: Project) {
    val index = getCurrentSessionIndex() ?: suggestCellIndex() ?: return
    val interval = cellLines.intervals[index]
    val line = interval.getFirstContentLine() + cellLine - 1
    val lineStartOffset = editor.document.getLineStartOffset(line)
    IdeFocusManager.getInstance(project).requestFocus(editor.component, true)
    editor.setMode(NotebookEditorMode.EDIT)
    editor.caretModel.moveToOffset(lineStartOffset)
    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
    JupyterFeaturesCollector.onLinkToCellInError()
  }

  private fun getCurrentSessionIndex(): Int? {
    val executionHistoryManager = JupyterExecutionHistoryProvider.getOrInstall(editor)
    // Returns null when the execution count is not in the history, so navigate falls back to
    // suggestCellIndex.
    val cellId = executionHistoryManager.getIdForExecutionCount(executionCount) ?: return null
    val cell = notebook.computeCells().find { it.id == cellId }
    return cell?.index
  }

  // Fallback: first cell with the same execution count that has enough lines to contain the target line.
  private fun suggestCellIndex(): Int? =
    notebook
      .computeCells()
      .filter { it.executionCount == executionCount }
      .filter {
        it.index?.let { index ->
          val pointer = cellLines.intervals[index]

          cellLine <= pointer.lines.last - pointer.lines.first
        } ?: false
      }
      .firstOrNull()?.index
}
