// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase

/** An .ipynb [file] with the notebook its current document holds; equal to the file it wraps. */
class BackedNotebookVirtualFile private constructor(val file: VirtualFile) : VirtualFile(file.toNioPath()) {

  val notebook: JupyterNotebookBase
    get() = JupyterNotebookBase.tryCreateJupyterNotebook(FileDocumentManager.getInstance().getDocument(file)?.text ?: "").getOrThrow()


  companion object {
    @JvmStatic
    fun isBacked(file: VirtualFile?): Boolean = file != null && file.extension == "ipynb" && !file.isDirectory

    @JvmStatic
    fun takeIfBacked(file: VirtualFile?): BackedNotebookVirtualFile? = when {
      file is BackedNotebookVirtualFile -> file
      isBacked(file) -> BackedNotebookVirtualFile(file!!)
      else -> null
    }
  }
}
