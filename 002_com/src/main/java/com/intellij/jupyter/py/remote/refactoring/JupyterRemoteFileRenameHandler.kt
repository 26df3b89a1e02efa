/*
 * Handles renaming of remote Jupyter file nodes taken from the data context's navigatable. It is
 * offered only when that navigatable is a JupyterRemoteNode. The element-array invoke opens a
 * dialog whose callback renames through the VFS when the path is registered there, or through the
 * server's file contents API otherwise.
 */
package com.intellij.jupyter.py.remote.refactoring

import com.intellij.jupyter.py.ui.remote.JupyterRemoteNode
import com.intellij.jupyter.py.ui.remote.refactoring.ui.JupyterRemoteFileRenameDialog
import com.intellij.jupyter.py.remote.vfs.fileContentsApi
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.rename.RenameHandler

class JupyterRemoteFileRenameHandler : RenameHandler {

  companion object {
    /**
     * Returns null both when the context is null and when its navigatable is not a remote node.
     */
    private fun getRemoteFileNode(dataContext: DataContext?): JupyterRemoteNode? {
      return dataContext?.getData(CommonDataKeys.NAVIGATABLE) as? JupyterRemoteNode
    }
  }


  override fun invoke(project: Project, editor: Editor?, file: PsiFile?, dataContext: DataContext?) {

  }

  override fun invoke(project: Project, elements: Array<out PsiElement>, dataContext: DataContext?) {
    // The double-bang relies on isAvailableOnDataContext having found a remote node in this same
    // context.
    val remotePath = getRemoteFileNode(dataContext)!!.remotePath
    // Looked up once before the dialog opens, so the callback picks its branch from the VFS state
    // at this moment.
    val virtualFile = JupyterRemoteFileSystem.getInstance().findFileByPath(remotePath)
    val fileNode = getRemoteFileNode(dataContext)!!
    val dialog = JupyterRemoteFileRenameDialog(project, fileNode) { newName ->
      if (virtualFile != null) {
        runWriteAction {
          virtualFile.rename(this@JupyterRemoteFileRenameHandler, newName)
        }
      }
      else {
        // The file is not registered in the VFS, so rename it directly on the server
        val newRemoteFilePath = remotePath.parent!!.resolve(newName).jupyterPath
        // If no open project has settings for this authority, the API is null and nothing is
        // renamed.
        remotePath.fileContentsApi?.rename(remotePath.jupyterPath, newRemoteFilePath)
      }
    }
    dialog.showAndGet()
  }

  override fun isAvailableOnDataContext(dataContext: DataContext): Boolean {
    return getRemoteFileNode(dataContext) != null
  }
}
