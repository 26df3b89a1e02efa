/*
 * Computes Enter indentation in Jupyter files by formatting only the current cell's text as a
 * throwaway Python file, so code in other cells cannot affect the result. All other files fall
 * back to the standard formatter-based provider.
 */
package com.intellij.jupyter.py.editor

import com.intellij.formatting.FormattingMode
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider
import com.intellij.psi.impl.source.codeStyle.lineIndent.FormatterBasedLineIndentProvider
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.PythonLanguage
import org.jetbrains.plugins.notebooks.visualization.getCellByOffset
import org.jetbrains.plugins.notebooks.visualization.getContentText
import org.jetbrains.plugins.notebooks.visualization.getFirstContentLine

class JupyterLineIndentProvider: LineIndentProvider {
  override fun getLineIndent(project: Project,
                             editor: Editor,
                             language: Language?,
                             offset: Int): String? {
    // A null language or a file extension other than the Jupyter default goes to the ordinary
    // formatter path.
    if (language == null || editor.virtualFile?.extension != JupyterFileType.defaultExtension) {
      return FormatterBasedLineIndentProvider().getLineIndent(project, editor, language, offset);
    }
    val document = editor.document
    val cell = editor.getCellByOffset(offset)
    val text = document.getContentText(cell)
    // The file is built in memory from the cell text alone and is not attached to the project.
    var psiFile = PsiFileFactory.getInstance(project).createFileFromText("cell.py", PythonFileType.INSTANCE, text)
    // Translates the document offset into the cell text: if the cell content starts at 200 and the
    // caret is at 230, the formatter is asked about offset 30.
    val offSetOfCell = document.getLineStartOffset(cell.getFirstContentLine())
    return CodeStyleManager.getInstance(project)
      .getLineIndent(psiFile, offset - offSetOfCell, FormattingMode.ADJUST_INDENT_ON_ENTER)
  }

  /**
   * Only Python and its dialects use this provider.
   */
  override fun isSuitableFor(language: Language?): Boolean {
    return language?.isKindOf(PythonLanguage.INSTANCE) == true
  }
}
