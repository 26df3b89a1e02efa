/*
 * Gives a notebook's backing file its own PSI and links it to the matching front file in the
 * notebook virtual file system. The front virtual file is looked up only when asked for. The front
 * PSI is then resolved from that file through the PSI manager's file manager, so a null front file
 * gives null PSI.
 */
package com.intellij.jupyter.py.psi

import com.intellij.jupyter.py.index.JupyterIndexRegistry
import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SingleRootFileViewProvider
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFileSystem

internal class JupyterBackFileViewProvider(manager: PsiManager, file: VirtualFile) : SingleRootFileViewProvider(manager, file), BackFileViewProvider {

  override fun getFrontVirtualFile(): VirtualFile? {
    // With the index registry disabled there is no front file, so getFrontPsiFile also returns
    // null.
    if (!JupyterIndexRegistry.isEnabled()) return null

    val backFile = virtualFile as? VirtualFileImpl ?: return null
    val nbfs = NotebookVirtualFileSystem.getNotebookVirtualFileSystem()
    // Reuses the cached notebook file for this back file and creates an index file only when none
    // is cached.
    return nbfs.getCached(backFile)?.file ?: nbfs.getOrCreateIndexFile(backFile)
  }


  override fun getFrontPsiFile(): PsiFile? {
    val frontFile = frontVirtualFile ?: return null
    return manager.fileManager.findFile(frontFile)
  }


  init {
    // Lifts the file-size check so large backing files still get PSI, and stores the ratio as
    // copyable user data on the file.
    SingleRootFileViewProvider.doNotCheckFileSizeLimit(file)
    file.putCopyableUserData(BackFileViewProvider.FRONT_FILE_SIZE_RATIO_KEY, 0.01f)
  }

}
