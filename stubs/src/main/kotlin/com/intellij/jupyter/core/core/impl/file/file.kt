// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterNotebookBase

/**
 * A notebook [file] (an .ipynb file, or its notebook in the notebook file system), seen as the
 * local .ipynb file it is stored in: the notebook is that file's current JSON.
 */
class BackedNotebookVirtualFile(val file: VirtualFile) : VirtualFile(file.toNioPath()) {

  val notebook: JupyterNotebookBase
    get() = JupyterNotebookBase.tryCreateJupyterNotebook(FileDocumentManager.getInstance().getDocument(this)?.text ?: "").getOrThrow()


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
