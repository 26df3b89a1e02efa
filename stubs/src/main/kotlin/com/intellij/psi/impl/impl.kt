// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiManager

/** The PSI manager's fuller face: the view providers of files. */
class PsiManagerEx private constructor(private val project: Project) {
  fun findViewProvider(file: VirtualFile): FileViewProvider? = PsiManager.getInstance(project).findViewProvider(file)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManagerEx = PsiManagerEx(project)
  }
}
