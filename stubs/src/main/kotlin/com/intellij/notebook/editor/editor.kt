// Stand-in for the host (IDE platform): called members only.
package com.intellij.notebook.editor

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/** A view provider of a "back" file (the stored form) whose content is edited through a "front" file. */
interface BackFileViewProvider {
  fun getFrontVirtualFile(): VirtualFile?
  fun getFrontPsiFile(): PsiFile?

  companion object {
    @JvmField val FRONT_FILE_KEY: Key<VirtualFile> = Key.create("FRONT_FILE_KEY")
    @JvmField val FRONT_FILE_SIZE_RATIO_KEY: Key<Float> = Key.create("FRONT_FILE_SIZE_RATIO_KEY")
  }
}
