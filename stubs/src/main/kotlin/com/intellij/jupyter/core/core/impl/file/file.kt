// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase

/** An .ipynb [file] with the notebook its current document holds. */
class BackedNotebookVirtualFile private constructor(val file: VirtualFile) {
  val name: String get() = file.name

  val notebook: JupyterNotebookBase
    get() = JupyterNotebookBase.tryCreateJupyterNotebook(FileDocumentManager.getInstance().getDocument(file)?.text ?: "").getOrThrow()

  override fun equals(other: Any?): Boolean = other is BackedNotebookVirtualFile && other.file == file
  override fun hashCode(): Int = file.hashCode()

  companion object {
    @JvmStatic
    fun isBacked(file: VirtualFile?): Boolean = file != null && file.extension == "ipynb" && !file.isDirectory

    @JvmStatic
    fun takeIfBacked(file: VirtualFile?): BackedNotebookVirtualFile? = if (isBacked(file)) BackedNotebookVirtualFile(file!!) else null
  }
}
