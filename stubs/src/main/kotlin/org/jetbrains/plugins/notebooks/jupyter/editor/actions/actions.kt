// Stand-in for the host (Jupyter plug-in, moving lines in a notebook editor): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor.actions

import com.intellij.codeInsight.editorActions.moveUpDown.swapLines
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getFirstContentLine
import com.intellij.openapi.editor.Editor

/** Swaps [lines] with the neighbouring [otherLines] when both lie in [cell]'s content. */
fun swapNeighbourLinesInOneCell(editor: Editor, cell: NotebookCellLines.Interval, lines: IntRange, otherLines: IntRange) {
  val content = cell.getFirstContentLine()..cell.lines.last
  if (listOf(lines, otherLines).all { !it.isEmpty() && it.first in content && it.last in content }) editor.swapLines(lines, otherLines)
}

/** Moves [lines] of [cell] past its marker to the end of the cell above, or past the next marker to the start of the cell below, if there is one. */
fun tryMoveLinesToAnotherCell(editor: Editor, lines: IntRange, cellLines: NotebookCellLines, cell: NotebookCellLines.Interval, isShiftUp: Boolean) {
  if (isShiftUp) {
    if (cell.ordinal > 0) editor.swapLines(cell.lines.first until lines.first, lines)
  }
  else {
    val next = cellLines.intervals.getOrNull(cell.ordinal + 1) ?: return
    editor.swapLines(lines, lines.last + 1 until next.getFirstContentLine())
  }
}
