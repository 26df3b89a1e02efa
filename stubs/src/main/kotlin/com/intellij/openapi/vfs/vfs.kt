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
  open val url: String get() = "file://$path"
  val nameSequence: CharSequence get() = name
  val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)
  open val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  open val isDirectory: Boolean get() = Files.isDirectory(nio)
  open val isValid: Boolean get() = Files.exists(nio)
  open val parent: VirtualFile? get() = nio.parent?.let { VirtualFile(it) }
  open val children: Array<VirtualFile>
    get() = if (isDirectory) Files.list(nio).use { s -> s.sorted().map { VirtualFile(it) }.toList().toTypedArray() } else emptyArray()

  open fun toNioPath(): Path = nio
  open fun findChild(name: String): VirtualFile? = nio.resolve(name).takeIf { Files.exists(it) }?.let { VirtualFile(it) }
  open fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
  open fun setBinaryContent(content: ByteArray) { Files.write(nio, content) }

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.path == path
  override fun hashCode(): Int = path.hashCode()
  override fun toString(): String = "file://$path"
}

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

/** The file's syntax tree in [project]. */
fun VirtualFile.findPsiFile(project: com.intellij.openapi.project.Project): com.intellij.psi.PsiFile? =
  com.intellij.psi.PsiManager.getInstance(project).findFile(this)
