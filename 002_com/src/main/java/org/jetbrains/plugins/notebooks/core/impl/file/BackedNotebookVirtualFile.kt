package org.jetbrains.plugins.notebooks.core.impl.file

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.jupyter.editor.NOTEBOOK_VIRTUAL_FILE_KEY

/** A file known to be a notebook of the "notebook" file system. */
@JvmInline
value class BackedNotebookVirtualFile(val virtualFile: VirtualFile) {
  val file: NotebookVirtualFile get() = virtualFile as NotebookVirtualFile

  val notebook get() = file.notebook

  fun getOriginFile(): VirtualFile = file.originFile

  companion object {
    /** The notebook of an origin `.ipynb` file (made on first request), or the file itself when it is a notebook. */
    fun find(file: VirtualFile): BackedNotebookVirtualFile? =
      takeIfBacked(file)
      ?: file.getUserData(NOTEBOOK_VIRTUAL_FILE_KEY) as? BackedNotebookVirtualFile
      ?: NotebookVirtualFileSystem.getNotebookVirtualFileSystem().findFileByPath(file.path)?.let { BackedNotebookVirtualFile(it) }

    fun takeIfBacked(file: VirtualFile?): BackedNotebookVirtualFile? = (file as? NotebookVirtualFile)?.let { BackedNotebookVirtualFile(it) }

    fun isBacked(file: VirtualFile?): Boolean = file is NotebookVirtualFile
  }
}
