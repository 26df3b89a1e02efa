// Stand-in for the host (IDE platform, formatter): called members only.
package com.intellij.psi.codeStyle.lineIndent

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Gives the indent of a new line at [offset] (on Enter); null leaves it to the formatter. */
interface LineIndentProvider {
  fun getLineIndent(project: Project, editor: Editor, language: Language?, offset: Int): String?
  fun isSuitableFor(language: Language?): Boolean
}
