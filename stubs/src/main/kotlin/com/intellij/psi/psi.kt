// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerEx
import standin.host.HostLog
import java.util.concurrent.ConcurrentHashMap

/**
 * A node of a parsed file: its range in the file's text, its parent and children. Structural edits
 * other than [replace] are not supported here.
 */
interface PsiElement : UserDataHolder, com.intellij.openapi.util.Iconable {
  val project: Project
  val parent: PsiElement? get() = null
  val children: Array<PsiElement> get() = emptyArray()
  val firstChild: PsiElement? get() = children.firstOrNull()
  val containingFile: PsiFile get() = throw UnsupportedOperationException("$this is in no file")
  val text: String get() = ""
  val textRange: TextRange get() = TextRange(0, text.length)
  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = ElementData.of(this).getUserData(key)
  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = ElementData.of(this).putUserData(key, value)
  val textOffset: Int get() = textRange.startOffset
  val manager: PsiManager get() = PsiManager.getInstance(project)
  val isValid: Boolean get() = true
  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  fun acceptChildren(visitor: PsiElementVisitor) = children.forEach { it.accept(visitor) }
  /** Puts [newElement]'s text in place of this element's text in the file's document. */
  fun replace(newElement: PsiElement): PsiElement {
    val file = containingFile ?: error("$this has no file")
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile!!) ?: error("$file has no document")
    document.replaceString(textRange.startOffset, textRange.endOffset, newElement.text)
    PsiDocumentManager.getInstance(project).commitDocument(document)
    return newElement
  }
  val reference: PsiReference? get() = references.firstOrNull()
  val references: Array<PsiReference> get() = ReferenceProvidersRegistry.referencesOf(this)

  val node: com.intellij.lang.ASTNode? get() = null
  val language: com.intellij.lang.Language get() = com.intellij.lang.Language.ANY
  val context: PsiElement? get() = parent
  val lastChild: PsiElement? get() = children.lastOrNull()
  val nextSibling: PsiElement? get() = parent?.children?.let { c -> c.getOrNull(c.indexOfFirst { it === this } + 1) }
  val prevSibling: PsiElement? get() = parent?.children?.let { c -> c.indexOfFirst { it === this }.takeIf { it > 0 }?.let { c[it - 1] } }
  val startOffsetInParent: Int get() = textRange.startOffset - (parent?.textRange?.startOffset ?: 0)
  val textLength: Int get() = textRange.length
  val navigationElement: PsiElement get() = this
  val originalElement: PsiElement get() = this
  val isWritable: Boolean get() = containingFile?.virtualFile?.let { java.nio.file.Files.isWritable(it.toNioPath()) } ?: false
  val isPhysical: Boolean get() = containingFile?.virtualFile != null
  val resolveScope: com.intellij.psi.search.GlobalSearchScope get() = com.intellij.psi.search.ProjectScope.getProjectScope(project)
  val useScope: com.intellij.psi.search.SearchScope get() = resolveScope
  /** The deepest element that covers [offset], counted from this element's start. */
  fun findElementAt(offset: Int): PsiElement? {
    val absolute = textRange.startOffset + offset
    return children.firstOrNull { it.textRange.contains(absolute) }?.let { it.findElementAt(absolute - it.textRange.startOffset) ?: it }
  }
  fun findReferenceAt(offset: Int): PsiReference? = findElementAt(offset)?.reference
  fun textToCharArray(): CharArray = text.toCharArray()
  fun textMatches(text: CharSequence): Boolean = this.text == text.toString()
  fun textMatches(element: PsiElement): Boolean = text == element.text
  fun textContains(c: Char): Boolean = c in text
  fun isEquivalentTo(another: PsiElement?): Boolean = this == another
  fun processDeclarations(processor: com.intellij.psi.scope.PsiScopeProcessor, state: ResolveState, lastParent: PsiElement?, place: PsiElement): Boolean = true
  fun <T> getCopyableUserData(key: com.intellij.openapi.util.Key<T>): T? = getUserData(key)
  fun <T> putCopyableUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = putUserData(key, value)
  fun copy(): PsiElement = throw com.intellij.util.IncorrectOperationException("copy is not supported here")
  fun add(element: PsiElement): PsiElement = throw com.intellij.util.IncorrectOperationException("add is not supported here")
  fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement = add(element)
  fun addAfter(element: PsiElement, anchor: PsiElement?): PsiElement = add(element)
  fun checkAdd(element: PsiElement): Unit = throw com.intellij.util.IncorrectOperationException("add is not supported here")
  fun addRange(first: PsiElement?, last: PsiElement?): PsiElement = throw com.intellij.util.IncorrectOperationException("add is not supported here")
  fun addRangeBefore(first: PsiElement, last: PsiElement, anchor: PsiElement?): PsiElement = addRange(first, last)
  fun addRangeAfter(first: PsiElement?, last: PsiElement?, anchor: PsiElement?): PsiElement = addRange(first, last)
  fun delete(): Unit = throw com.intellij.util.IncorrectOperationException("delete is not supported here")
  fun checkDelete(): Unit = delete()
  fun deleteChildRange(first: PsiElement?, last: PsiElement?): Unit = delete()
}

class ResolveState

/** One target of a reference that may have several. */
interface ResolveResult {
  val element: PsiElement?
}

interface PsiPolyVariantReference : PsiReference {
  fun multiResolve(incompleteCode: Boolean): Array<out ResolveResult>
  override fun resolve(): PsiElement? = multiResolve(false).singleOrNull()?.element
}

/** User data of elements that keep none of their own. */
private object ElementData {
  private val data = java.util.Collections.synchronizedMap(java.util.WeakHashMap<PsiElement, UserDataHolderBase>())
  fun of(element: PsiElement): UserDataHolderBase = data.getOrPut(element) { UserDataHolderBase() }
}

class PsiInvalidElementAccessException(element: PsiElement?, message: String?) : RuntimeException(message)

interface NavigatablePsiElement : PsiElement {
  val name: String? get() = null
  val presentation: com.intellij.navigation.ItemPresentation? get() = null
  fun canNavigate(): Boolean = containingFile?.virtualFile != null
  fun navigate(requestFocus: Boolean) {
    HostLog.event("navigate: ${containingFile?.virtualFile?.path}:$textOffset")
  }
}

/** A piece of text the parser could not read. */
interface PsiErrorElement : PsiElement

interface PsiNamedElement : PsiElement {
  val name: String?
  fun setName(name: String): PsiElement = throw com.intellij.util.IncorrectOperationException("rename is not supported here")
}

interface PsiNameIdentifierOwner : PsiNamedElement {
  val nameIdentifier: PsiElement?
}

/** A file or folder as a PSI element. */
interface PsiFileSystemItem : PsiElement

/**
 * The root of one file's tree in one language (by default its file type's), with the view of the
 * file it was made from.
 */
interface PsiFile : NavigatablePsiElement, PsiNamedElement, PsiFileSystemItem {
  val virtualFile: VirtualFile? get() = null
  override val language: Language get() = (virtualFile?.fileType as? LanguageFileType)?.language ?: JupyterLanguage
  val viewProvider: FileViewProvider
    get() {
      val file = virtualFile ?: throw UnsupportedOperationException("$this has no view provider")
      val psi = this
      return object : FileViewProvider {
        override val virtualFile: VirtualFile = file
        override val allFiles: List<PsiFile> get() = listOf(psi)
        override fun getPsi(language: Language): PsiFile? = psi.takeIf { language == psi.language }
      }
    }
  override val containingFile: PsiFile get() = this
  val containingDirectory: PsiDirectory? get() = virtualFile?.parent?.let { manager.findDirectory(it) }
  override val name: String get() = virtualFile?.name ?: ""
  val fileDocument: Document get() = FileDocumentManager.getInstance().getDocument(virtualFile ?: error("$this has no file"))!!
  override fun navigate(requestFocus: Boolean) {
    HostLog.event("opened in editor: ${virtualFile?.path}${if (requestFocus) " (focused)" else ""}")
  }
}

/** The trees of one file, one per language it holds. */
interface FileViewProvider {
  val virtualFile: VirtualFile
  val allFiles: List<PsiFile>
  fun getPsi(language: Language): PsiFile?
  val languages: Set<Language> get() = allFiles.map { it.language }.toSet()
}

/** A file that is no parsed language here: one node covering its text. */
open class PsiPlainFile(override val project: Project, override val virtualFile: VirtualFile) : PsiFile {
  override val parent: PsiElement? get() = containingDirectory
  override val children: Array<PsiElement> get() = emptyArray()
  override val containingFile: PsiFile get() = this
  override val text: String get() = FileDocumentManager.getInstance().getDocument(virtualFile)?.text ?: ""
  override val textRange: TextRange get() = TextRange(0, text.length)
  override fun toString(): String = "PsiFile:${virtualFile.name}"
}

class PsiDirectory(val virtualFile: VirtualFile, override val project: Project) : PsiNamedElement, PsiFileSystemItem {
  override val name: String get() = virtualFile.name
  override val parent: PsiElement? get() = virtualFile.parent?.let { PsiDirectory(it, project) }
  override val children: Array<PsiElement>
    get() = virtualFile.children.mapNotNull { if (it.isDirectory) PsiDirectory(it, project) else manager.findFile(it) }.toTypedArray()
  override val text: String get() = ""
  override val textRange: TextRange get() = TextRange(0, 0)
  val files: Array<PsiFile> get() = virtualFile.children.filter { !it.isDirectory }.mapNotNull { manager.findFile(it) }.toTypedArray()
  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.takeIf { !it.isDirectory }?.let { manager.findFile(it) }
  override fun equals(other: Any?): Boolean = other is PsiDirectory && other.virtualFile == virtualFile
  override fun hashCode(): Int = virtualFile.hashCode()
  override fun toString(): String = "PsiDirectory:${virtualFile.path}"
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
 * The syntax trees of a project's files, one per file; Python files are parsed by the Python stand-in,
 * again when the file's text (its open document, else the disk) has changed.
 */
open class PsiManager(val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()
  private val texts = ConcurrentHashMap<VirtualFile, String>()
  private val notebookCode = ConcurrentHashMap<VirtualFile, com.jetbrains.python.psi.impl.PyFileImpl>()

  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    if (file.extension != "py") return files.computeIfAbsent(file) { vf -> PsiPlainFile(project, vf) }
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
    synchronized(this) {
      val known = files[file]
      if (known != null && texts[file] == text) return known
      if (known is com.jetbrains.python.psi.impl.PyFileImpl) {
        known.reparse(text)
        texts[file] = text
        return known
      }
      val parsed = com.jetbrains.python.psi.impl.PyFileImpl(project, file, text)
      files[file] = parsed
      texts[file] = text
      return parsed
    }
  }
  val fileManager: com.intellij.psi.impl.file.impl.FileManager get() = com.intellij.psi.impl.file.impl.FileManager(this)
  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isValid && file.isDirectory) PsiDirectory(file, project) else null
  /** The view of [file], in the languages its name gives it (and a notebook's code in its language); null when it has none. */
  fun findViewProvider(file: VirtualFile): FileViewProvider? {
    val found = Language.findByFileName(file.name).toSet().ifEmpty { return null }
    return object : FileViewProvider {
      override val virtualFile = file
      override val allFiles: List<PsiFile> get() = listOfNotNull(findFile(file)?.takeIf { it.language in found },
        file.getUserData(org.jetbrains.plugins.notebooks.jupyter.NotebookMetadataLanguageProvider.Utils.LANGUAGE_KEY)?.let { findNotebookCode(file, it) })
      override fun getPsi(language: Language): PsiFile? =
        allFiles.firstOrNull { it.language == language } ?: if (JupyterLanguage in found) findNotebookCode(file, language) else null
      override val languages = found
    }
  }
  fun isInProject(element: PsiElement): Boolean {
    val path = element.containingFile?.virtualFile?.path ?: return false
    return project.basePath?.let { path.startsWith("$it/") } == true
  }

  /**
   * A notebook's code in [language], a dialect of Python: the notebook's text (each cell after its marker
   * line) parsed as Python, each marker line a cell header of the element type JupyterTemplateTypes.OUTER.
   */
  fun findNotebookCode(file: VirtualFile, language: Language): PsiFile? {
    if (language == com.jetbrains.python.PythonLanguage || !language.isKindOf(com.jetbrains.python.PythonLanguage)) return null
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
    synchronized(this) {
      val known = notebookCode[file]?.takeIf { it.language == language }
      if (known != null) return known.also { if (it.source != text) it.reparse(text) }
      return com.jetbrains.python.psi.impl.PyFileImpl(project, file, text, language, org.jetbrains.plugins.notebooks.jupyter.psi.JupyterTemplateTypes.OUTER)
        .also { notebookCode[file] = it }
    }
  }

  /** Brings the trees of [file] up to its text. */
  internal fun commit(file: VirtualFile) {
    findFile(file)
    notebookCode[file]?.let { findNotebookCode(file, it.language) }
  }

  /** Brings the trees of the files read so far up to their texts. */
  internal fun commitAll() = (files.keys + notebookCode.keys).forEach { commit(it) }

  /** Whether [file] is the tree now held for its file. */
  fun isCurrent(file: PsiFile): Boolean = files[file.virtualFile] === file || notebookCode[file.virtualFile] === file

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManagerEx.getInstanceEx(project)
  }
}

/** Documents of PSI files are their files' documents; a commit builds the trees again from their texts. */
class PsiDocumentManager private constructor(private val project: Project) {
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }
  fun commitAllDocuments() = PsiManager.getInstance(project).commitAll()
  /** Trees are built from the current text on request here, so every document counts as committed. */
  fun isCommitted(document: Document): Boolean = true
  fun performForCommittedDocument(document: Document, action: Runnable) = action.run()
  fun commitDocument(document: Document) {
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).commit(it) }
  }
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
    /** Files are parsed whatever their size here: nothing to lift. */
    @JvmStatic
    fun doNotCheckFileSizeLimit(file: VirtualFile) {}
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

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

open class PsiRecursiveElementVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) = element.acceptChildren(this)
}

interface PsiReference {
  val element: PsiElement
  val rangeInElement: TextRange get() = TextRange(0, element.textLength)
  fun resolve(): PsiElement?
  fun handleElementRename(newElementName: String): PsiElement
  fun getVariants(): Array<out Any> = emptyArray()
  fun isSoft(): Boolean = false

  companion object {
    @JvmField val EMPTY_ARRAY: Array<PsiReference> = emptyArray()
  }
}

/** A reference from [element], by default over its text less the quotes of a string literal. */
abstract class PsiReferenceBase<T : PsiElement>(override val element: T) : PsiReference {
  override val rangeInElement: TextRange
    get() {
      val text = element.text
      val quote = text.indexOfFirst { it == '\'' || it == '"' }
      return if (quote < 0) TextRange(0, text.length) else TextRange(quote + 1, maxOf(quote + 1, text.length - 1))
    }
  /** Rewrites the referenced part of the element's text in its document. */
  override fun handleElementRename(newElementName: String): PsiElement {
    val file = element.containingFile ?: return element
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile!!) ?: return element
    val start = element.textRange.startOffset + rangeInElement.startOffset
    document.replaceString(start, start + rangeInElement.length, newElementName)
    return element
  }
}

abstract class PsiReferenceProvider {
  abstract fun getReferencesByElement(element: PsiElement, context: com.intellij.util.ProcessingContext): Array<PsiReference>
}

/** Which elements a provider serves: a class and further conditions. */
open class ElementPattern<T : PsiElement>(val elementClass: Class<T>, private val conditions: List<(T) -> Boolean> = emptyList()) {
  fun accepts(element: PsiElement): Boolean = elementClass.isInstance(element) && conditions.all { it(elementClass.cast(element)) }
  fun with(condition: (T) -> Boolean): ElementPattern<T> = ElementPattern(elementClass, conditions + condition)
}

class PsiReferenceRegistrar {
  internal val providers = mutableListOf<Pair<ElementPattern<*>, PsiReferenceProvider>>()
  fun registerReferenceProvider(pattern: ElementPattern<*>, provider: PsiReferenceProvider) {
    providers += pattern to provider
  }
}

abstract class PsiReferenceContributor {
  abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

/** The providers of every `com.intellij.psi.referenceContributor` of the plug-ins. */
object ReferenceProvidersRegistry {
  private val registrar: PsiReferenceRegistrar by lazy {
    PsiReferenceRegistrar().also { r ->
      com.intellij.openapi.extensions.ExtensionPointName<PsiReferenceContributor>("com.intellij.psi.referenceContributor")
        .extensionList.forEach { it.registerReferenceProviders(r) }
    }
  }

  fun referencesOf(element: PsiElement): Array<PsiReference> =
    registrar.providers.filter { it.first.accepts(element) }
      .flatMap { it.second.getReferencesByElement(element, com.intellij.util.ProcessingContext()).toList() }.toTypedArray()
}
