// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl
import com.intellij.util.LocalTimeCounter
import com.intellij.util.messages.Topic
import standin.host.PluginRegistry
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/** A file of the local file system. Files are equal when their urls are. */
open class VirtualFile(private val nio: Path) : UserDataHolderBase() {
  open val name: String get() = nio.fileName?.toString() ?: nio.toString()
  open val path: String get() = nio.toString().replace('\\', '/')
  open val url: String get() = "file://$path"
  open val canonicalPath: String? get() = runCatching { nio.toRealPath().toString() }.getOrNull()
  val nameSequence: CharSequence get() = name
  open val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  open val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  open val isDirectory: Boolean get() = Files.isDirectory(nio)
  open val isValid: Boolean get() = Files.exists(nio)
  open val parent: VirtualFile? get() = nio.parent?.let { VirtualFileImpl(it) }
  open val children: Array<VirtualFile>
    get() = if (isDirectory) Files.list(nio).use { s -> s.sorted().map { VirtualFileImpl(it) as VirtualFile }.toList().toTypedArray() } else emptyArray()
  open val fileSystem: VirtualFileSystem get() = LocalFileSystem.getInstance()
  open val isInLocalFileSystem: Boolean get() = fileSystem is LocalFileSystem
  open val length: Long get() = if (Files.isRegularFile(nio)) Files.size(nio) else 0L
  open val inputStream: InputStream get() = ByteArrayInputStream(contentsToByteArray())
  open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  /** Changes on each write through [setBinaryContent]. */
  open val modificationStamp: Long get() = stamps.computeIfAbsent(path) { LocalTimeCounter.currentTime() }

  open fun toNioPath(): Path = nio
  /** A new empty file [name] in this folder. */
  open fun createChildData(requestor: Any?, name: String): VirtualFile = VirtualFileImpl(Files.createFile(nio.resolve(name)))
  open fun findChild(name: String): VirtualFile? = nio.resolve(name).takeIf { Files.exists(it) }?.let { VirtualFileImpl(it) }
  open fun findFileByRelativePath(relativePath: String): VirtualFile? =
    if (relativePath.isBlank()) this else nio.resolve(relativePath.trim('/')).takeIf { Files.exists(it) }?.let { VirtualFileImpl(it) }
  /** User data that copies of the file keep too; the stand-in makes no copies, so it is plain user data. */
  fun <T> putCopyableUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = putUserData(key, value)

  open fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
  /**
   * Throws UnsupportedOperationException here, because this stub's LocalFileSystem does not
   * override renameFile; the platform renames the file on disk.
   */
  open fun rename(requestor: Any?, newName: String) = fileSystem.renameFile(requestor, this, newName)
  /** Writes the file; the VFS's async listeners hear of it first. */
  open fun setBinaryContent(content: ByteArray) {
    val oldStamp = modificationStamp
    // In this stub only the async listeners hear of this write, while the platform also publishes
    // the content change to subscribers of VFS_CHANGES.
    VirtualFileManager.getInstance().changing(listOf(com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent(null, this))) {
      Files.write(nio, content)
    }
    // The stamp changes only here, so a write made any other way keeps the old stamp in this stub,
    // while the platform gives a new stamp once a refresh sees the change.
    stamps[path] = LocalTimeCounter.currentTime()
    FileDocumentManager.getInstance().reloadUnchanged(this, oldStamp)
  }
  /** Nothing to refresh: the stand-in reads the disk on every access. */
  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.url == url
  override fun hashCode(): Int = url.hashCode()
  override fun toString(): String = url

  private companion object {
    val stamps = ConcurrentHashMap<String, Long>()
  }
}

/** A walk over a tree of files; [limit] bounds its depth. */
abstract class VirtualFileVisitor<T>(vararg options: Option) {
  internal val depthLimit: Int = options.filterIsInstance<Option.Limit>().minOfOrNull { it.depth } ?: Int.MAX_VALUE

  open class Option {
    class Limit(val depth: Int) : Option()
  }
  class Result(val skipChildren: Boolean)

  open fun visitFileEx(file: VirtualFile): Result = CONTINUE

  companion object {
    @JvmField val CONTINUE = Result(false)
    @JvmField val SKIP_CHILDREN = Result(true)
    @JvmStatic
    fun limit(maxDepth: Int): Option = Option.Limit(maxDepth)
  }
}

object VfsUtilCore {
  @JvmStatic
  fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) {
    fun walk(f: VirtualFile, depth: Int) {
      if (visitor.visitFileEx(f).skipChildren || depth >= visitor.depthLimit) return
      f.children.forEach { walk(it, depth + 1) }
    }
    walk(file, 0)
  }
}

object VfsUtil {
  @JvmStatic
  fun createDirectoryIfMissing(parent: VirtualFile, relativePath: String): VirtualFile =
    VirtualFileImpl(Files.createDirectories(parent.toNioPath().resolve(relativePath)))
  @JvmStatic
  fun createDirectoryIfMissing(path: String?): VirtualFile? = path?.let { Files.createDirectories(Paths.get(it)) }?.let { VirtualFileImpl(it) }
}

object VirtualFileUtil {
  @JvmStatic
  fun findPsiFile(file: VirtualFile, project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? =
    com.intellij.psi.PsiManager.getInstance(project).findFile(file)
}

fun VirtualFile.findPsiFile(project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? = VirtualFileUtil.findPsiFile(this, project)

/** A file with a number unique in the application. */
interface VirtualFileWithId {
  val id: Int
}

interface VirtualFileListener

abstract class VirtualFileSystem {
  abstract fun getProtocol(): String
  abstract fun findFileByPath(path: String): VirtualFile?
  open fun isReadOnly(): Boolean = true
  open fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
  open fun refresh(asynchronous: Boolean) {}
  open fun addVirtualFileListener(listener: VirtualFileListener) {}
  open fun removeVirtualFileListener(listener: VirtualFileListener) {}
  open fun deleteFile(requestor: Any?, vFile: VirtualFile): Unit = throw UnsupportedOperationException()
  open fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile): Unit = throw UnsupportedOperationException()
  open fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String): Unit = throw UnsupportedOperationException()
  open fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile = throw UnsupportedOperationException()
  open fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile = throw UnsupportedOperationException()
  open fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile =
    throw UnsupportedOperationException()
}

/**
 * Of the writing methods, this stub overrides only createChildFile, so deleting, moving, copying
 * or making a folder throws UnsupportedOperationException, while the platform's local file system
 * does all of them.
 */
class LocalFileSystem private constructor() : VirtualFileSystem() {
  override fun getProtocol(): String = "file"
  override fun isReadOnly(): Boolean = false
  override fun findFileByPath(path: String): VirtualFile? = Paths.get(path).takeIf { Files.exists(it) }?.let { VirtualFileImpl(it) }
  fun findFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toString())
  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = refreshAndFindFileByPath(file.toString())
  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile =
    VirtualFileImpl(Files.createFile(vDir.toNioPath().resolve(fileName)))

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

/** The file systems: the local one, and those registered as `com.intellij.virtualFileSystem` by protocol (`key`). */
class VirtualFileManager private constructor() {
  private val systems = ConcurrentHashMap<String, VirtualFileSystem>()
  private val asyncListeners = java.util.concurrent.CopyOnWriteArrayList<AsyncFileListener>()

  fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: com.intellij.openapi.Disposable) {
    asyncListeners += listener
    com.intellij.openapi.util.Disposer.register(parentDisposable) { asyncListeners -= listener }
  }

  /** Makes [change], telling the async listeners of [events] before and after. */
  fun changing(events: List<com.intellij.openapi.vfs.newvfs.events.VFileEvent>, change: () -> Unit) {
    val appliers = asyncListeners.mapNotNull { it.prepareChange(events) }
    appliers.forEach { it.beforeVfsChange() }
    change()
    appliers.forEach { it.afterVfsChange() }
  }

  fun getFileSystem(protocol: String): VirtualFileSystem? =
    if (protocol == "file") LocalFileSystem.getInstance()
    else systems[protocol] ?: PluginRegistry.extensionsOf("com.intellij.virtualFileSystem").firstOrNull { it.attributes["key"] == protocol }
      ?.let { reg -> synchronized(systems) { systems.getOrPut(protocol) { PluginRegistry.instantiate(reg, null) as VirtualFileSystem } } }

  fun findFileByNioPath(path: java.nio.file.Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  /** A file by its url, `protocol://path`. */
  fun findFileByUrl(url: String): VirtualFile? =
    url.indexOf("://").takeIf { it > 0 }?.let { getFileSystem(url.substring(0, it))?.findFileByPath(url.substring(it + 3)) }

  companion object {
    @JvmField
    val VFS_CHANGES: Topic<BulkFileListener> = BulkFileListener.TOPIC
    private val instance = VirtualFileManager()
    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}
/** A local file that may not exist yet. */
class VirtualFileWrapper(val file: java.io.File)

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

fun VirtualFile.readText(): String = String(contentsToByteArray(), Charsets.UTF_8)

fun VirtualFile.writeText(content: String) = setBinaryContent(content.toByteArray(Charsets.UTF_8))

interface AsyncFileListener {
  fun prepareChange(events: List<com.intellij.openapi.vfs.newvfs.events.VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun beforeVfsChange() {}
    fun afterVfsChange() {}
  }
}

/** A file system that can report the checksums of its files' content. */
interface IntegrityCheckCapableFileSystem {
  fun getEntryCrc(file: VirtualFile): Long
}
