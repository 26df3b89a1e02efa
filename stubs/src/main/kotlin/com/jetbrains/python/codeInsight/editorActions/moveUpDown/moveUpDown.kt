// Stand-in for the host (Python plug-in, Move Statement Up/Down): called members only. A whole
// statement moves past its neighbour in the same block; lines that hold no statement move as lines.
package com.jetbrains.python.codeInsight.editorActions.moveUpDown

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyStatement
import com.jetbrains.python.psi.PyStatementList
import com.jetbrains.python.psi.impl.PyFileImpl

open class PyStatementMover : LineMover() {
  /** The lines of a whole statement. */
  class MyLineRange(startLine: Int, endLine: Int) : LineRange(startLine, endLine)

  /**
   * A compound statement ([anchor]) the moved one meets: passed over at the same level, or, at the
   * edge of its block, left (which changes the statement's indent).
   */
  class ScopeRange(val anchor: PsiElement, val isTheSameLevel: Boolean, startLine: Int, endLine: Int) : LineRange(startLine, endLine)

  override fun checkAvailable(editor: Editor, file: PsiFile, info: StatementUpDownMover.MoveInfo, down: Boolean): Boolean {
    if (!super.checkAvailable(editor, file, info, down)) return false
    val document = editor.document
    // A notebook's code cells are Python: its text is one Python file, the cell markers comments.
    val pyFile = file as? PyFile ?: PyFileImpl(file.project, file.virtualFile ?: return false, document.text)
    val statement = statementAt(pyFile, document, info.toMove.startLine) ?: return true
    info.toMove = document.lines(statement).let { MyLineRange(it.first, it.last + 1) }
    val block = statement.parent ?: return true
    val siblings = block.children.filterIsInstance<PyStatement>()
    val neighbour = siblings.getOrNull(siblings.indexOf(statement) + if (down) 1 else -1)
    info.toMove2 = when {
      neighbour == null -> (block as? PyStatementList)?.parent?.let { scope -> document.lines(scope).let { ScopeRange(scope, false, it.first, it.last + 1) } }
      neighbour.children.any { it is PyStatementList } -> document.lines(neighbour).let { ScopeRange(neighbour, true, it.first, it.last + 1) }
      else -> document.lines(neighbour).let { LineRange(it.first, it.last + 1) }
    }
    return true
  }

  private fun Document.lines(element: PsiElement): IntRange = getLineNumber(element.textRange.startOffset)..getLineNumber(element.textRange.endOffset)

  /** The outermost statement that starts on [line], else the innermost one that holds it. */
  private fun statementAt(container: PsiElement, document: Document, line: Int): PyStatement? {
    val statement = container.children.filterIsInstance<PyStatement>().firstOrNull { line in document.lines(it) } ?: return null
    if (document.lines(statement).first == line) return statement
    return statement.children.filterIsInstance<PyStatementList>().firstNotNullOfOrNull { statementAt(it, document, line) } ?: statement
  }
}
