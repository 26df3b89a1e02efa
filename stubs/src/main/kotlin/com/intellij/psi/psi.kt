// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** An element of a file's syntax tree. */
interface PsiElement {
  val project: Project
}

/** The root of one file's tree in one language. */
interface PsiFile : PsiElement {
  /** The trees this one belongs to; none where the host made no view provider for it. */
  val viewProvider: FileViewProvider? get() = null
}

/** The trees of one file, one per language it holds. */
interface FileViewProvider {
  val virtualFile: VirtualFile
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
