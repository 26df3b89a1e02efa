// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** An element of a file's syntax tree. */
interface PsiElement {
  val project: Project
}

/**
 * A file's syntax tree, with the view of the file it was made from. Implementations that keep no
 * user data or view inherit the defaults.
 */
interface PsiFile : PsiElement, com.intellij.openapi.util.UserDataHolder {
  val viewProvider: FileViewProvider get() = throw UnsupportedOperationException("$this has no view provider")
  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = null
  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {}
}

/** The trees of one file, one per language it holds. */
interface FileViewProvider {
  val virtualFile: com.intellij.openapi.vfs.VirtualFile
  val allFiles: List<PsiFile>
  fun getPsi(language: Language): PsiFile?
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

/** The PSI file of a document; this host parses no files, so there is none. */
class PsiDocumentManager private constructor(val project: Project) {
  fun getPsiFile(document: com.intellij.openapi.editor.Document): PsiFile? = null

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<PsiDocumentManager>("PsiDocumentManager")

    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager =
      project.getUserData(KEY) ?: PsiDocumentManager(project).also { project.putUserData(KEY, it) }
  }
}
