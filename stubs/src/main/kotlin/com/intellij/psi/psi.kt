// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** An element of a file's syntax tree. */
interface PsiElement {
  val project: Project
  val children: Array<PsiElement> get() = emptyArray()

  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
  fun acceptChildren(visitor: PsiElementVisitor) = children.forEach { it.accept(visitor) }
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

/** A file or folder as a PSI element. */
interface PsiFileSystemItem : PsiElement

/**
 * A file's syntax tree, with the view of the file it was made from. Implementations that keep no
 * user data or view inherit the defaults.
 */
interface PsiFile : PsiElement, com.intellij.openapi.util.UserDataHolder {
  val viewProvider: FileViewProvider get() = throw UnsupportedOperationException("$this has no view provider")
  /** The file it was parsed from. */
  val virtualFile: com.intellij.openapi.vfs.VirtualFile get() = viewProvider.virtualFile
  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = null
  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {}
}

interface FileViewProvider {
  val virtualFile: com.intellij.openapi.vfs.VirtualFile
  val languages: Set<com.intellij.lang.Language> get() = emptySet()
}

/** The PSI of a project; one per project. */
class PsiManager private constructor(val project: Project) {
  /** The view of [file], with the languages its name gives it; null when it has none. */
  fun findViewProvider(file: com.intellij.openapi.vfs.VirtualFile): FileViewProvider? {
    val found = com.intellij.lang.Language.findByFileName(file.name).toSet().ifEmpty { return null }
    return object : FileViewProvider {
      override val virtualFile = file
      override val languages = found
    }
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<PsiManager>("PsiManager")

    @JvmStatic
    fun getInstance(project: Project): PsiManager =
      project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }
  }
}
