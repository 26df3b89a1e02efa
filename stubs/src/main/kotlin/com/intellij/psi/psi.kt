// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile

/** A node of a file's syntax tree. */
interface PsiElement : UserDataHolder {
  val project: Project
  val language: Language
  val parent: PsiElement?
  val children: Array<PsiElement>
  val containingFile: PsiFile?
  val text: String
  val startOffsetInFile: Int
}

/** The root of one file's tree in one language. */
interface PsiFile : PsiElement {
  val viewProvider: FileViewProvider
  val virtualFile: VirtualFile?
}

/** The trees of one file, one per language it holds. */
interface FileViewProvider {
  val virtualFile: VirtualFile
  val allFiles: List<PsiFile>
  fun getPsi(language: Language): PsiFile?
}
