// Stand-in for the host (Jupyter plug-in, notebook PSI): called members only.
package org.jetbrains.plugins.notebooks.jupyter.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** A cell of a notebook's PSI file: the [textRange] of its lines in the file's document, its marker line included. */
class JupyterPsiCell(override val containingFile: PsiFile, override val textRange: TextRange = TextRange(0, 0)) : PsiElement {
  override val project: Project get() = containingFile.project

  /** The cell's code: its lines after the marker line. */
  val source: Source get() = Source()

  inner class Source : PsiElement {
    override val project: Project get() = this@JupyterPsiCell.project
    override val text: String
      get() {
        val text = this@JupyterPsiCell.containingFile.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }?.text?.let { this@JupyterPsiCell.textRange.substring(it) } ?: ""
        return if (NotebookCellLines.isMarker(text)) text.substringAfter('\n', "") else text
      }
  }

  override fun equals(other: Any?): Boolean = other is JupyterPsiCell && other.containingFile.virtualFile == containingFile.virtualFile && other.textRange == textRange
  override fun hashCode(): Int = textRange.hashCode()
}

/** Element types of a notebook's code trees. */
object JupyterTemplateTypes {
  /** A cell's marker line, outside the code of the cells. */
  @JvmField val OUTER = com.intellij.psi.tree.IElementType("JUPYTER_OUTER", com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage)
}
