// Stand-in for the host (Jupyter plug-in): called members only. A notebook's Jupyter editor is an
// editor open on it (or on its notebook file, which has the origin's path) in an open project.
package org.jetbrains.plugins.notebooks.jupyter.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines

/** On an origin `.ipynb` file: its notebook file (a BackedNotebookVirtualFile of the plug-in). */
val NOTEBOOK_VIRTUAL_FILE_KEY: Key<Any> = Key.create("NOTEBOOK_VIRTUAL_FILE_KEY")

private fun jupyterTextEditor(originalFile: VirtualFile): TextEditor? =
  ProjectManager.getInstance().openProjects.asSequence()
    .flatMap { FileEditorManager.getInstance(it).allEditors.asSequence() }
    .filterIsInstance<TextEditor>()
    .firstOrNull { it.file == originalFile || it.file.path == originalFile.path }

fun getJupyterEditorByOriginalVirtualFile(originalFile: VirtualFile): Editor? = jupyterTextEditor(originalFile)?.editor

fun getDocumentByOriginalVirtualFile(originalFile: VirtualFile): com.intellij.openapi.editor.Document? = jupyterTextEditor(originalFile)?.editor?.document

fun getJupyterVirtualFileByOriginalVirtualFile(originalFile: VirtualFile): VirtualFile? = jupyterTextEditor(originalFile)?.file

/** The cell (marker-split) of [file] that holds [offset]. */
fun getJupyterCellByOffset(project: Project, file: VirtualFile, offset: Int): JupyterPsiCell? {
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
  val line = document.getLineNumber(offset)
  val cell = NotebookCellLines.intervals(document.text.split("\n")).firstOrNull { line in it.lines } ?: return null
  val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
  return JupyterPsiCell(psiFile, TextRange(document.getLineStartOffset(cell.lines.first), document.getLineEndOffset(cell.lines.last)))
}

/** An editor of a notebook (`.ipynb`) file. */
val Editor.isJupyter: Boolean get() = virtualFile?.extension == "ipynb"
