// Stand-in for the host (IDE platform, Move Statement Up/Down): called members only. A mover says
// which lines move and where to; the actions then swap the two neighbouring blocks of lines.
package com.intellij.codeInsight.editorActions.moveUpDown

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/** Lines [startLine] to [endLine] of a document, the end excluded. */
open class LineRange(val startLine: Int, val endLine: Int)

abstract class StatementUpDownMover {
  /** What moves ([toMove]) and the lines it changes places with ([toMove2]); no [toMove2]: nothing may move. */
  class MoveInfo {
    lateinit var toMove: LineRange
    var toMove2: LineRange? = null
  }

  /** Fills [info] and answers true when this mover handles the caret's lines. */
  abstract fun checkAvailable(editor: Editor, file: PsiFile, info: MoveInfo, down: Boolean): Boolean

  open fun beforeMove(editor: Editor, info: MoveInfo, down: Boolean) {}
}

/** Moves the caret's (or the selection's) lines past the line above or below. */
open class LineMover : StatementUpDownMover() {
  override fun checkAvailable(editor: Editor, file: PsiFile, info: MoveInfo, down: Boolean): Boolean {
    val document = editor.document
    val selection = editor.selectionModel
    val first = document.getLineNumber(if (selection.selectedText != null) selection.selectionStart else editor.caretModel.offset)
    val last = if (selection.selectedText != null) document.getLineNumber(selection.selectionEnd - 1) else first
    info.toMove = LineRange(first, last + 1)
    info.toMove2 = if (down) LineRange(last + 1, last + 2).takeIf { last + 1 < document.lineCount }
                   else LineRange(first - 1, first).takeIf { first > 0 }
    return true
  }
}

private val MOVERS = ExtensionPointName<StatementUpDownMover>("com.intellij.statementUpDownMover")

/**
 * The work of the actions MoveStatementUp and MoveStatementDown: the first registered mover that is
 * available (else the plain line mover) tells what moves, and the two blocks of lines are swapped.
 */
fun moveStatement(editor: Editor, file: PsiFile, down: Boolean) {
  for (mover in MOVERS.extensionList + LineMover()) {
    val info = StatementUpDownMover.MoveInfo()
    if (!mover.checkAvailable(editor, file, info, down)) continue
    if (info.toMove2 == null) return
    mover.beforeMove(editor, info, down)
    val target = info.toMove2 ?: return
    editor.swapLines(info.toMove.startLine until info.toMove.endLine, target.startLine until target.endLine)
    return
  }
}

/** Swaps two neighbouring blocks of lines of the editor's document; the caret stays on the text it was on. */
internal fun Editor.swapLines(first: IntRange, second: IntRange) {
  val (upper, lower) = if (first.first < second.first) first to second else second to first
  if (upper.isEmpty() || lower.isEmpty() || upper.last + 1 != lower.first) return
  val caret = caretModel.logicalPosition
  val start = document.getLineStartOffset(upper.first)
  val end = document.getLineEndOffset(lower.last)
  val text = document.text
  val upperText = text.substring(start, document.getLineEndOffset(upper.last))
  val lowerText = text.substring(document.getLineStartOffset(lower.first), end)
  document.replaceString(start, end, "$lowerText\n$upperText")
  val line = when (caret.line) {
    in upper -> caret.line + lower.count()
    in lower -> caret.line - upper.count()
    else -> caret.line
  }
  caretModel.moveToOffset(logicalPositionToOffset(LogicalPosition(line, caret.column)))
}
