/*
 * Moves Python statements up or down in Jupyter editors. checkAvailable lets PyStatementMover
 * compute the source and destination ranges, and beforeMove turns them into notebook line moves.
 * Moves that stay inside a cell swap the source lines with neighbouring lines of that cell. A move
 * from a cell's edge is handed to tryMoveLinesToAnotherCell. Sources that span more than one cell
 * are not moved.
 */
package com.intellij.jupyter.py.editor.actions

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.jetbrains.python.codeInsight.editorActions.moveUpDown.PyStatementMover
import com.jetbrains.python.codeInsight.editorActions.moveUpDown.PyStatementMover.MyLineRange
import com.jetbrains.python.codeInsight.editorActions.moveUpDown.PyStatementMover.ScopeRange
import org.jetbrains.plugins.notebooks.jupyter.editor.actions.swapNeighbourLinesInOneCell
import org.jetbrains.plugins.notebooks.jupyter.editor.actions.tryMoveLinesToAnotherCell
import org.jetbrains.plugins.notebooks.jupyter.editor.isJupyter
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.visualization.getCells
import org.jetbrains.plugins.notebooks.visualization.getFirstContentLine

// Delegates to PyStatementMover to reuse its logic inside notebook cells

internal class JupyterPyStatementMover : LineMover() {
  /**
   * Only Jupyter editors qualify. Availability and the filled-in move info come from
   * PyStatementMover.
   */
  override fun checkAvailable(editor: Editor, file: PsiFile, info: StatementUpDownMover.MoveInfo, down: Boolean): Boolean {
    if (!editor.isJupyter) {
      return false
    }

    return mover.checkAvailable(editor, file, info, down)
  }

  /**
   * The move is performed here. A ScopeRange destination goes through moveInScope, and a null
   * destination moves nothing.
   */
  override fun beforeMove(editor: Editor, info: StatementUpDownMover.MoveInfo, down: Boolean) {
    (info.toMove as? MyLineRange)?.let { source ->
      when (val dest = info.toMove2) {
        is ScopeRange -> moveInScope(editor, source, dest, down)
        null -> {}
        else -> move(editor, source, dest, down)
      }
    }
    // This runs whether or not lines moved, leaving the destination equal to the source.
    info.toMove2 = info.toMove
  }

  private val mover = PyStatementMover()

  private fun moveInScope(editor: Editor, source: MyLineRange, scopeRange: ScopeRange, down: Boolean) {
    val document = editor.document
    // Only anchors on the same level are handled; any other scope change leaves the lines where
    // they are.
    if (scopeRange.isTheSameLevel) {
      val destRange = scopeRange.anchor.textRange
      // An inclusive range covering every line of the anchor statement.
      val dest = IntRange(document.getLineNumber(destRange.startOffset), document.getLineNumber(destRange.endOffset))
      move(editor, source.startLine until source.endLine, dest, down)
    }
  }

  private fun move(editor: Editor, source: MyLineRange, dest: LineRange, down: Boolean) {
    move(editor, source.startLine until source.endLine, dest.startLine until dest.endLine, down)
  }

  private fun move(editor: Editor, sourceLines: IntRange, destLines: IntRange, down: Boolean) {
    val notebookCellLines = NotebookCellLines.get(editor)
    // The source must lie in exactly one cell, or nothing moves.
    val sourceCell = notebookCellLines
                       .getCells(sourceLines).singleOrNull() ?: return

    if (down) {
      val targetCell = notebookCellLines.intervalsIterator(destLines.first).next()

      if (targetCell == sourceCell) {
        val shift = destLines.last - sourceLines.last
        swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, IntRange(sourceLines.last + 1, sourceLines.last + shift))
      }
      else if (sourceLines.last < sourceCell.lines.last) {
        swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, IntRange(sourceLines.last + 1, sourceCell.lines.last))
      }
      else {
        tryMoveLinesToAnotherCell(editor, sourceLines, notebookCellLines, sourceCell, isShiftUp = false)
      }

    }
    else {
      val targetCell = notebookCellLines.intervalsIterator(destLines.first).next()

      if (targetCell == sourceCell) {
        if (destLines.first >= targetCell.getFirstContentLine()) {
          swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, destLines.first until sourceLines.first)
        }
      }
      else if (sourceLines.first > sourceCell.getFirstContentLine()) {
        // When the destination is in another cell but the source is not first, the source swaps
        // with every content line above it.
        swapNeighbourLinesInOneCell(editor, sourceCell, sourceLines, sourceCell.getFirstContentLine() until sourceLines.first)
      }
      else {
        tryMoveLinesToAnotherCell(editor, sourceLines, notebookCellLines, sourceCell, isShiftUp = true)
      }
    }
  }
}
