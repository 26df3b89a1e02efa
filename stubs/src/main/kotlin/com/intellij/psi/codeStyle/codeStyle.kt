// Stand-in for the host (IDE platform, formatter): called members only.
package com.intellij.psi.codeStyle

import com.intellij.formatting.FormattingMode
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * The formatter. The host's is an engine with a model per language; this stand-in knows Python's
 * block rule only: a new line keeps the indent of the last non-blank line before it, four more
 * after a line that ends with ':'.
 */
class CodeStyleManager private constructor() {
  fun getLineIndent(file: PsiFile, offset: Int, mode: FormattingMode): String? {
    val text = file.text ?: return null
    val before = text.substring(0, offset.coerceIn(0, text.length)).lines().dropLast(1).lastOrNull { it.isNotBlank() } ?: return ""
    val indent = before.takeWhile { it == ' ' || it == '\t' }
    return if (before.substringBefore('#').trimEnd().endsWith(":")) "$indent    " else indent
  }

  companion object {
    private val instance = CodeStyleManager()

    @JvmStatic
    fun getInstance(project: Project): CodeStyleManager = instance
  }
}
