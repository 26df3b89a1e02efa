// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** A file of the local file system. */
open class VirtualFile(private val nio: Path) : UserDataHolderBase() {
  open val name: String get() = nio.fileName?.toString() ?: nio.toString()
  open val path: String get() = nio.toString().replace('\\', '/')
  open val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  open val url: String get() = "file://$path"
  open val canonicalPath: String? get() = runCatching { nio.toRealPath().toString() }.getOrNull()
  val nameSequence: CharSequence get() = name
  val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  open val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  open val isDirectory: Boolean get() = Files.isDirectory(nio)
  open val isValid: Boolean get() = Files.exists(nio)
  open val parent: VirtualFile? get() = nio.parent?.let { VirtualFile(it) }
  open val children: Array<VirtualFile>
    get() = if (isDirectory) Files.list(nio).use { s -> s.sorted().map { VirtualFile(it) }.toList().toTypedArray() } else emptyArray()

  open fun toNioPath(): Path = nio
  /** The local file system is read directly: there is nothing to refresh. */
  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}
  open fun findFileByRelativePath(relativePath: String): VirtualFile? =
    relativePath.trim('/').takeIf { it.isNotEmpty() }?.let { nio.resolve(it) }?.takeIf { Files.exists(it) }?.let { VirtualFile(it) } ?: this.takeIf { relativePath.isBlank() }
  open fun findChild(name: String): VirtualFile? = nio.resolve(name).takeIf { Files.exists(it) }?.let { VirtualFile(it) }
  open fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
  open fun setBinaryContent(content: ByteArray) { Files.write(nio, content) }

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.path == path
  override fun hashCode(): Int = path.hashCode()
  override fun toString(): String = "file://$path"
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
  fun createDirectoryIfMissing(path: String?): VirtualFile? =
    path?.let { Files.createDirectories(Paths.get(it)) }?.let { VirtualFile(it) }
}

object VirtualFileUtil {
  @JvmStatic
  fun findPsiFile(file: VirtualFile, project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? =
    com.intellij.psi.PsiManager.getInstance(project).findFile(file)
}

fun VirtualFile.findPsiFile(project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? = VirtualFileUtil.findPsiFile(this, project)

class LocalFileSystem private constructor() {
  fun findFileByPath(path: String): VirtualFile? = Paths.get(path).takeIf { Files.exists(it) }?.let { VirtualFile(it) }
  fun findFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toString())
  fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

/** A file that the host's file system gives a persistent id (and so can carry attributes). */
interface VirtualFileWithId {
  val id: Int
}
