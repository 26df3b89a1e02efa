// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.impl.file.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** The PSI files of a project's files. */
class FileManager(private val manager: PsiManager) {
  fun findFile(file: VirtualFile): PsiFile? = manager.findFile(file)
}
