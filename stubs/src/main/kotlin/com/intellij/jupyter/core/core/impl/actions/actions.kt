// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getFirstContentLine
import com.intellij.openapi.editor.Editor

/**
 * Splits [cell] at [offset]: the text after it becomes a new cell of the same kind right below.
 * Nothing changes when the offset is not inside the cell's content.
 */
fun trySplitCellAtOffset(editor: Editor, cell: NotebookCellLines.Interval, offset: Int,
                         cellLines: NotebookCellLines, helper: NotebookCellLinesEditHelper) {
  val document = editor.document
  if (cell.getFirstContentLine() > cell.lines.last) return
  val start = document.getLineStartOffset(cell.getFirstContentLine())
  val end = document.getLineEndOffset(cell.lines.last)
  if (offset < start || offset >= end) return
  val rest = document.text.substring(offset, end).removePrefix("\n")
  document.replaceString(offset, end, "\n" + helper.markerOf(cell.type) + "\n" + rest)
}
