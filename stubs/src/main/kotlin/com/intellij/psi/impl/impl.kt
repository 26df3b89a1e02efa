// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiManager

/** The project's one PSI manager, with its fuller face (view providers, the file manager). */
class PsiManagerEx private constructor(project: Project) : PsiManager(project) {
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
