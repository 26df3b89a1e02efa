// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.core.api

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.editor.getCell

/** The notebook file of the context's editor. */
fun DataContext.getNotebookPsiFile(): PsiFile? {
  val editor = getData(CommonDataKeys.EDITOR) ?: return null
  val project = editor.project ?: return null
  val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
  return PsiManager.getInstance(project).findFile(file)
}

/** A cell of a notebook file; its marker is null when the cell has no marker line. */
class NotebookPsiCell(val cellMarker: PsiElement?)

private class TextElement(override val project: Project, override val text: String, override val firstChild: PsiElement? = null) : PsiElement

/** The cell at the caret of the context's editor; its marker's first child is the marker line with its line break. */
fun DataContext.getNotebookPsiCell(): NotebookPsiCell? {
  val editor = getData(CommonDataKeys.EDITOR) ?: return null
  val project = editor.project ?: return null
  val document = editor.document
  val cell = editor.getCell(editor.caretModel.primaryCaret.logicalPosition.line)
  val firstLine = document.text.substring(document.getLineStartOffset(cell.lines.first), document.getLineEndOffset(cell.lines.first))
  if (!org.jetbrains.plugins.notebooks.visualization.NotebookCellLines.isMarker(firstLine)) return NotebookPsiCell(null)
  val line = TextElement(project, firstLine + "\n")
  return NotebookPsiCell(TextElement(project, line.text, line))
}

/** Scopes that end with the application or with a project. */
object NotebookDisposable {
  val forApp: kotlinx.coroutines.CoroutineScope get() = standin.host.Background.scope

  fun forProject(project: Project): kotlinx.coroutines.CoroutineScope = project.coroutineScope
}

/** The notebook editor of the context: its editor when that shows a notebook (`.ipynb`) file. */
fun getNotebookEditor(dataContext: DataContext): com.intellij.openapi.editor.Editor? =
  dataContext.getData(CommonDataKeys.EDITOR)?.takeIf { it.virtualFile?.extension == "ipynb" }
