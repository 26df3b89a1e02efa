// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** The project's one PSI manager. */
class PsiManagerEx private constructor(project: Project) : PsiManager(project) {
  val fileManager: FileManager = FileManager(this)

  class FileManager(private val manager: PsiManager) {
    fun findFile(file: VirtualFile): PsiFile? = manager.findFile(file)
  }

  companion object {
    private val KEY = Key.create<PsiManagerEx>("PsiManagerEx")

    @JvmStatic
    fun getInstance(project: Project): PsiManagerEx = getInstanceEx(project)

    @JvmStatic
    fun getInstanceEx(project: Project): PsiManagerEx = synchronized(project) {
      project.getUserData(KEY) ?: PsiManagerEx(project).also { project.putUserData(KEY, it) }
    }
  }
}
