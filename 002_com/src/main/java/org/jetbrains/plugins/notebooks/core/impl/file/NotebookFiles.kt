package org.jetbrains.plugins.notebooks.core.impl.file

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase

/** The notebook of a notebook file, or of an origin `.ipynb` file; throws for any other file. */
fun VirtualFile.getNotebook(): JupyterNotebookBase =
  BackedNotebookVirtualFile.find(this)?.notebook ?: throw IllegalArgumentException("$this is not a notebook")

fun BackedNotebookVirtualFile.getNotebook(): JupyterNotebookBase = notebook

/** The notebook file an editor shows. */
fun getNotebook(editor: Editor): VirtualFile = editor.getNotebookOrNull() ?: error("not a notebook editor: ${editor.virtualFile}")

/** The file of a notebook editor (one that shows a notebook file), or null. */
fun Editor.getNotebookOrNull(): VirtualFile? = virtualFile as? NotebookVirtualFile

/** The origin file of a notebook file; any other file is its own origin. */
fun getOriginFile(file: VirtualFile): VirtualFile = (file as? NotebookVirtualFile)?.originFile ?: file

/**
 * Puts [updatedNotebook], read from the origin's edited JSON, into the notebook of [notebookFile]
 * and its source document.
 */
fun propagateChange(originFile: VirtualFile, notebookFile: BackedNotebookVirtualFile, sourceDocument: DocumentEx, project: Project,
                    updatedNotebook: JupyterNotebookBase) {
  val notebook = notebookFile.notebook
  notebook.json.removeAll()
  notebook.json.setAll<com.fasterxml.jackson.databind.JsonNode>(updatedNotebook.json)
  sourceDocument.setText(notebook.asSource())
}

/** The weight of an index file in its cache: the size of its origin file. */
fun indexFileCacheWeight(id: Int, file: NotebookVirtualFile): Int = file.originFile.length.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

fun Project.psiDirectory(file: VirtualFile): PsiDirectory? = PsiManager.getInstance(this).findDirectory(file)
