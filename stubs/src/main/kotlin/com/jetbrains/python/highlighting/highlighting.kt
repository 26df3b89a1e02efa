// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.highlighting

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import com.jetbrains.python.PyTokenTypes
import com.jetbrains.python.PythonLexer

/** Python highlighting over [PythonLexer]; the console variant is the one for interactive input. */
class PyHighlighter(val isConsole: Boolean) : SyntaxHighlighter {
  override fun getHighlightingLexer(): Lexer = PythonLexer()

  /**
   * Only string literals, line comments and numbers get a key here, and every other token gets
   * none; the plug-in's highlighter also colours keywords, operators, brackets and more.
   */
  override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> = when (tokenType) {
    PyTokenTypes.STRING_LITERAL -> arrayOf(PY_UNICODE_STRING)
    PyTokenTypes.END_OF_LINE_COMMENT -> arrayOf(PY_LINE_COMMENT)
    PyTokenTypes.NUMBER -> arrayOf(PY_NUMBER)
    else -> emptyArray()
  }

  companion object {
    @JvmField val PY_BYTE_STRING = TextAttributesKey.createTextAttributesKey("PY.BYTE_STRING")
    @JvmField val PY_UNICODE_STRING = TextAttributesKey.createTextAttributesKey("PY.UNICODE_STRING")
    @JvmField val PY_LINE_COMMENT = TextAttributesKey.createTextAttributesKey("PY.LINE_COMMENT")
    @JvmField val PY_NUMBER = TextAttributesKey.createTextAttributesKey("PY.NUMBER")
    @JvmField val PY_FUNCTION_CALL = TextAttributesKey.createTextAttributesKey("PY.FUNCTION_CALL")
    @JvmField val PY_DOC_COMMENT = TextAttributesKey.createTextAttributesKey("PY.DOC_COMMENT")
  }
}

class PySyntaxHighlighterFactory : SyntaxHighlighterFactory() {
  override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter = PyHighlighter(false)

  fun getConsoleSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter = PyHighlighter(true)
}
