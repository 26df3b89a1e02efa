package org.jetbrains.plugins.notebooks.core.impl.file

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.getJackson
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookSchemaFactory
import com.fasterxml.jackson.databind.node.ObjectNode

/** The parsed notebook behind an .ipynb file ([originFile]), seen as a file of its own. */
class NotebookVirtualFile(val originFile: VirtualFile, val notebook: JupyterNotebookBase) : VirtualFile(originFile.toNioPath())

/**
 * The notebook of a file: its own for a [NotebookVirtualFile], else the .ipynb JSON of its current
 * document; null for other files and for text that is no notebook.
 */
fun VirtualFile.getNotebook(): JupyterNotebookBase? {
  if (this is NotebookVirtualFile) return notebook
  if (extension != "ipynb") return null
  val text = FileDocumentManager.getInstance().getDocument(this)?.text ?: return null
  val node = runCatching { getJackson().readTree(text) }.getOrNull() as? ObjectNode ?: return null
  return JupyterNotebookBase(node, JupyterNotebookSchemaFactory.createSchema(node))
}

/** The notebook file an editor shows. */
fun getNotebook(editor: Editor): VirtualFile = editor.getNotebookOrNull() ?: error("not a notebook editor: ${editor.virtualFile}")

/** The file of a notebook editor, or null when the editor shows no notebook. */
fun Editor.getNotebookOrNull(): VirtualFile? = virtualFile?.takeIf { it.getNotebook() != null }
