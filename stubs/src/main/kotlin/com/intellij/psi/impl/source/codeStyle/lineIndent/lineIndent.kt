// Stand-in for the host (IDE platform, formatter): called members only.
package com.intellij.psi.impl.source.codeStyle.lineIndent

import com.intellij.formatting.FormattingMode
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider

/** The default: asks the formatter about the whole document. */
class FormatterBasedLineIndentProvider : LineIndentProvider {
  override fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String? {
    val text = editor.document.text
    val file = object : PsiFile {
      override val project = project
      override val text: String = text
    }
    return CodeStyleManager.getInstance(project).getLineIndent(file, offset, FormattingMode.ADJUST_INDENT_ON_ENTER)
  }

  override fun isSuitableFor(language: Language?): Boolean = true
}
