// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** An element of a file's syntax tree. */
interface PsiElement {
  val project: Project
}

/** The PSI of a project; one per project. */
class PsiManager private constructor(val project: Project) {
  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<PsiManager>("PsiManager")

    @JvmStatic
    fun getInstance(project: Project): PsiManager =
      project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }
  }
}

/** A file's syntax tree. */
interface PsiFile : PsiElement {
  /** The file it was parsed from. */
  val virtualFile: VirtualFile get() = throw IllegalStateException("$this has no file")
}
