// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.util.Key
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** A node of a file's syntax tree; offsets count characters of the file from 0. An element outside any tree has no parent, children or text. */
interface PsiElement {
  val project: Project
  val parent: PsiElement? get() = null
  val children: Array<PsiElement> get() = emptyArray()
  val firstChild: PsiElement? get() = children.firstOrNull()
  val containingFile: PsiFile get() = throw UnsupportedOperationException("$this is in no file")
  val textRange: TextRange get() = TextRange(0, 0)
  val textOffset: Int get() = textRange.startOffset
  val text: String get() = ""
  val reference: PsiReference? get() = null
  val isValid: Boolean get() = true

  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  fun acceptChildren(visitor: PsiElementVisitor) = children.forEach { it.accept(visitor) }

  /** Puts a copy of [newElement] in this element's place and returns the copy. */
  fun replace(newElement: PsiElement): PsiElement = throw UnsupportedOperationException("$this can't be replaced")

  /** The leaf at [offset], counted from this element's start. */
  fun findElementAt(offset: Int): PsiElement? = null
}

/** A piece of text the parser could not read. */
interface PsiErrorElement : PsiElement

interface PsiNamedElement : PsiElement {
  val name: String?
}

interface PsiNameIdentifierOwner : PsiNamedElement {
  val nameIdentifier: PsiElement?
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

/** A file or folder as a PSI element. */
interface PsiFileSystemItem : PsiElement

/**
 * The root of one file's tree in one language (by default its file type's), with the view of the
 * file it was made from. Implementations that keep no file, user data or view inherit the defaults.
 */
interface PsiFile : PsiElement, com.intellij.openapi.util.UserDataHolder {
  val virtualFile: VirtualFile? get() = null
  val name: String get() = virtualFile?.name ?: ""
  override val containingFile: PsiFile get() = this
  val fileDocument: Document get() = FileDocumentManager.getInstance().getDocument(virtualFile ?: error("$this has no file"))!!
  val language: Language get() = (virtualFile?.fileType as? LanguageFileType)?.language ?: JupyterLanguage
  val viewProvider: FileViewProvider
    get() = object : FileViewProvider {
      override val virtualFile: VirtualFile get() = this@PsiFile.virtualFile ?: throw UnsupportedOperationException("${this@PsiFile} has no view provider")
      override val allFiles: List<PsiFile> get() = listOf(this@PsiFile)
      override fun getPsi(language: Language): PsiFile? = this@PsiFile.takeIf { language == it.language }
    }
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

interface PsiReference {
  val element: PsiElement
  fun resolve(): PsiElement?
}

interface ResolveResult {
  val element: PsiElement?
}

interface PsiPolyVariantReference : PsiReference {
  fun multiResolve(incompleteCode: Boolean): Array<out ResolveResult>
}

/** Visits every element of a tree, parents before children. */
open class PsiRecursiveElementVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}

/** Keeps an element; it is lost when its file has been parsed again since. */
interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
  val project: Project
}

class SmartPointerManager private constructor(private val project: Project) {
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> = object : SmartPsiElementPointer<E> {
    override val element: E? get() = element.takeIf { it.isValid }
    override val project: Project get() = this@SmartPointerManager.project
    override fun equals(other: Any?): Boolean = other is SmartPsiElementPointer<*> && other.element == this.element
    override fun hashCode(): Int = element.hashCode()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SmartPointerManager = project.getUserData(KEY) ?: synchronized(project) {
      project.getUserData(KEY) ?: SmartPointerManager(project).also { project.putUserData(KEY, it) }
    }

    @JvmStatic
    fun <E : PsiElement> createPointer(element: E): SmartPsiElementPointer<E> = getInstance(element.project).createSmartPsiElementPointer(element)

    private val KEY = com.intellij.openapi.util.Key.create<SmartPointerManager>("smart.pointer.manager")
  }
}

/**
 * The syntax trees of a project's files, one per file, parsed again when the file's text (its open
 * document, else the disk) has changed. Python files are parsed by the Python stand-in.
 */
class PsiManager private constructor(val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()
  private val texts = ConcurrentHashMap<VirtualFile, String>()

  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    if (file.extension != "py") return SingleRootFile(file, project)
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
    synchronized(this) {
      val known = files[file]
      if (known != null && texts[file] == text) return known
      val parsed = com.jetbrains.python.psi.impl.PyFileImpl(project, file, text)
      files[file] = parsed
      texts[file] = text
      return parsed
    }
  }

  val fileManager: com.intellij.psi.impl.file.impl.FileManager get() = com.intellij.psi.impl.file.impl.FileManager(this)
  /** The view of [file], in the languages its name gives it; null when it has none. */
  fun findViewProvider(file: VirtualFile): FileViewProvider? {
    val found = Language.findByFileName(file.name).toSet().ifEmpty { return null }
    return object : FileViewProvider {
      override val virtualFile = file
      override val allFiles: List<PsiFile> get() = listOfNotNull(findFile(file)?.takeIf { it.language in found })
      override fun getPsi(language: Language): PsiFile? = allFiles.firstOrNull { it.language == language }
      override val languages = found
    }
  }

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isValid && file.isDirectory) PsiDirectory(file, project) else null

  /** A file of no parsed language: one root, in its file type's language. */
  private class SingleRootFile(override val virtualFile: VirtualFile, override val project: Project) : PsiFile, FileViewProvider {
    override val viewProvider: FileViewProvider get() = this
    override val allFiles: List<PsiFile> get() = listOf(this)
    override fun getPsi(language: Language): PsiFile? = takeIf { language == this.language }
  }

  /** Whether [file] is the tree now held for its file. */
  fun isCurrent(file: PsiFile): Boolean = files[file.virtualFile] === file

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<PsiManager>("psi.manager")

    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getUserData(KEY) ?: synchronized(project) {
      project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }
    }
  }
}

/** Documents of PSI files are their files' documents; a commit has nothing to rebuild in the stand-in. */
class PsiDocumentManager private constructor(private val project: Project) {
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }
  fun commitDocument(document: Document) {}
  fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  companion object {
    private val KEY = Key.create<PsiDocumentManager>("PsiDocumentManager")

    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager =
      project.getUserData(KEY) ?: synchronized(project) { project.getUserData(KEY) ?: PsiDocumentManager(project).also { project.putUserData(KEY, it) } }
  }
}

/** The view of a file with one tree, in the file's language. */
open class SingleRootFileViewProvider(val manager: PsiManager, override val virtualFile: VirtualFile) : FileViewProvider {
  override val allFiles: List<PsiFile> get() = listOfNotNull(manager.findFile(virtualFile))
  override fun getPsi(language: Language): PsiFile? = allFiles.firstOrNull { it.language == language }

  companion object {
    private val NO_SIZE_LIMIT = Key.create<Boolean>("NO_SIZE_LIMIT")

    /** Lets the file be parsed whatever its size. */
    @JvmStatic
    fun doNotCheckFileSizeLimit(file: VirtualFile) = file.putUserData(NO_SIZE_LIMIT, true)
  }
}

/** Makes PSI files of texts that live in no file. */
class PsiFileFactory private constructor(private val project: Project) {
  /** A file named [name] holding [text], in [fileType]'s language. */
  fun createFileFromText(name: String, fileType: com.intellij.openapi.fileTypes.LanguageFileType, text: CharSequence): PsiFile {
    val content = text.toString()
    return object : PsiFile {
      override val project = this@PsiFileFactory.project
      override val text: String = content
      override val language: Language = fileType.language
      override fun toString(): String = name
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiFileFactory = PsiFileFactory(project)
  }
}
