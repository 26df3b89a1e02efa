// Stand-in for the host (IDE platform, indexes): called members only.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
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
open class IndexedFile(val file: VirtualFile) : UserDataHolderBase() {
  val fileType: FileType get() = file.fileType
}

/** What an indexer is given: the file, its content as it is on disk, and its PSI made by its language. */
class FileContent(file: VirtualFile, val content: ByteArray, private val project: Project? = null) : IndexedFile(file) {
  constructor(file: VirtualFile) : this(file, file.contentsToByteArray())
  constructor(file: VirtualFile, project: Project) : this(file, file.contentsToByteArray(), project)

  val fileName: String get() = file.name
  val contentAsText: CharSequence by lazy { String(content, Charsets.UTF_8) }
  val psiFile: com.intellij.psi.PsiFile
    get() = if (file.extension == "css") com.intellij.psi.css.CssFile(project!!, file)
            else com.intellij.psi.impl.source.PsiFileImpl(project!!, contentAsText.toString(), file)
}

object IndexingDataKeys {
  /** Text to index in place of the file content. */
  @JvmField
  val FILE_TEXT_CONTENT_KEY: Key<CharSequence> = Key.create("FILE_TEXT_CONTENT_KEY")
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
