// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/** An element of a file's syntax tree. */
interface PsiElement {
  val project: Project
  val text: String? get() = null
  val firstChild: PsiElement? get() = null
  val children: Array<PsiElement> get() = emptyArray()

  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
  fun acceptChildren(visitor: PsiElementVisitor) = children.forEach { it.accept(visitor) }
}

interface PsiNamedElement : PsiElement {
  val name: String?
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

/** A file or folder as a PSI element. */
interface PsiFileSystemItem : PsiElement

/**
 * The root of one file's tree in one language (by default its file type's), with the view of the
 * file it was made from. Implementations that keep no user data or view inherit the defaults.
 */
interface PsiFile : PsiElement, com.intellij.openapi.util.UserDataHolder {
  val viewProvider: FileViewProvider get() = throw UnsupportedOperationException("$this has no view provider")
  val virtualFile: VirtualFile? get() = null
  val language: Language get() = (virtualFile?.fileType as? LanguageFileType)?.language ?: JupyterLanguage
  override fun <T> getUserData(key: Key<T>): T? = null
  override fun <T> putUserData(key: Key<T>, value: T?) {}
}

/** The trees of one file, one per language it holds. */
interface FileViewProvider {
  val virtualFile: VirtualFile
  val allFiles: List<PsiFile>
  fun getPsi(language: Language): PsiFile?
  val languages: Set<Language> get() = allFiles.map { it.language }.toSet()
}

class PsiDirectory(val virtualFile: VirtualFile, val project: Project)

/** The PSI of a project; one per project. A file has one tree, in its file type's language. */
class PsiManager private constructor(val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isValid && !file.isDirectory) SingleRootFile(file, project) else null
  /** The view of [file], in the languages its name gives it; null when it has none. */
  fun findViewProvider(file: VirtualFile): FileViewProvider? {
    val found = Language.findByFileName(file.name).toSet().ifEmpty { return null }
    return object : FileViewProvider {
      override val virtualFile = file
      override val allFiles: List<PsiFile> get() = emptyList()
      override fun getPsi(language: Language): PsiFile? = null
      override val languages = found
    }
  }

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isValid && file.isDirectory) PsiDirectory(file, project) else null

  private class SingleRootFile(override val virtualFile: VirtualFile, override val project: Project) : PsiFile, FileViewProvider {
    override val viewProvider: FileViewProvider get() = this
    override val allFiles: List<PsiFile> get() = listOf(this)
    override fun getPsi(language: Language): PsiFile? = takeIf { language == this.language }
  }

  companion object {
    private val KEY = Key.create<PsiManager>("PsiManager")

    @JvmStatic
    fun getInstance(project: Project): PsiManager =
      project.getUserData(KEY) ?: synchronized(project) { project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) } }
  }
}

/** Documents of PSI files are their files' documents; a commit has nothing to rebuild in the stand-in. */
class PsiDocumentManager private constructor() {
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }
  fun commitDocument(document: Document) {}

  companion object {
    private val instance = PsiDocumentManager()
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = instance
  }
}
