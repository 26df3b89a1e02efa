// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter

import com.intellij.DynamicBundle

object JupyterBundle : DynamicBundle("messages.JupyterBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}

/** Highlighting of a notebook's source text: Python highlighting, cell markers being comments. */
class JupyterSyntaxHighlighter : com.intellij.openapi.fileTypes.SyntaxHighlighter {
  private val python = com.jetbrains.python.highlighting.PyHighlighter(false)
  override fun getHighlightingLexer(): com.intellij.lexer.Lexer = python.getHighlightingLexer()
  override fun getTokenHighlights(tokenType: com.intellij.psi.tree.IElementType) = python.getTokenHighlights(tokenType)
}

/** The trees of a notebook file: one per language its cells hold. */
class JupyterFileViewProvider(override val virtualFile: com.intellij.openapi.vfs.VirtualFile,
                              override val allFiles: List<com.intellij.psi.PsiFile>) : com.intellij.psi.FileViewProvider {
  override fun getPsi(language: com.intellij.lang.Language): com.intellij.psi.PsiFile? = null
}
