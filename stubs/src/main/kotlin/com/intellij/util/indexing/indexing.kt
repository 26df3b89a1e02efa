// Stand-in for the host (IDE platform, indexes): called members only.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.security.MessageDigest

/** The name of an index. */
class ID<K, V> private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    private val ids = java.util.concurrent.ConcurrentHashMap<String, ID<*, *>>()

    @JvmStatic
    fun <K, V> create(name: String): ID<K, V> {
      @Suppress("UNCHECKED_CAST")
      return ids.computeIfAbsent(name) { ID<K, V>(it) } as ID<K, V>
    }
  }
}

/** A file given to an index. */
open class IndexedFile(val file: VirtualFile) {
  val fileType: FileType get() = file.fileType
}

/** Accepts the files of the given types. */
open class DefaultFileTypeSpecificInputFilter(private vararg val fileTypes: FileType) {
  open fun acceptInput(file: VirtualFile): Boolean = fileTypes.any { it == file.fileType }
}

object IndexedHashesSupport {
  /** The hash under which a file's indexed data is shared: its type and [contentHashSource]. */
  @JvmStatic
  fun calculateIndexedHash(file: IndexedFile, contentHashSource: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-1").run {
      update(file.fileType.name.toByteArray())
      update(contentHashSource)
      digest()
    }
}

/** A file's content as an index sees it: its text, and its PSI made by its language. */
class FileContent(file: VirtualFile, private val project: com.intellij.openapi.project.Project) : IndexedFile(file) {
  val contentAsText: CharSequence get() = String(file.contentsToByteArray(), Charsets.UTF_8)
  val psiFile: com.intellij.psi.PsiFile
    get() = if (file.extension == "css") com.intellij.psi.css.CssFile(project, file)
            else com.intellij.psi.impl.source.PsiFileImpl(project, contentAsText.toString(), file)
}
