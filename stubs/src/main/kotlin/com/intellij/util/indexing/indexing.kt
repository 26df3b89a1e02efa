// Stand-in for the host (IDE platform, indexes): called members only.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.io.KeyDescriptor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** The name of an index. */
class ID<K, out V> private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    private val ids = ConcurrentHashMap<String, ID<*, *>>()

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
  val psiFile: PsiFile
    get() = when (file.extension) {
      "css" -> com.intellij.psi.css.CssFile(project!!, file)
      "py" -> PsiManager.getInstance(project!!).findFile(file)!!
      else -> com.intellij.psi.impl.source.PsiFileImpl(project!!, contentAsText.toString(), file)
    }
}

object IndexingDataKeys {
  /** Text to index in place of the file content. */
  @JvmField
  val FILE_TEXT_CONTENT_KEY: Key<CharSequence> = Key.create("FILE_TEXT_CONTENT_KEY")
}

fun interface DataIndexer<K, V, I> {
  fun map(inputData: I): Map<K, V?>
}

interface FileBasedIndexInputFilter {
  fun acceptInput(file: VirtualFile): Boolean
}

/** Accepts the files of the given types. */
open class DefaultFileTypeSpecificInputFilter(private vararg val fileTypes: FileType) : FileBasedIndexInputFilter {
  override fun acceptInput(file: VirtualFile): Boolean = fileTypes.any { it == file.fileType }
}

abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>
  abstract fun getIndexer(): DataIndexer<K, V, FileContent>
  abstract fun getKeyDescriptor(): KeyDescriptor<K>
  abstract fun getInputFilter(): FileBasedIndexInputFilter
  abstract fun dependsOnFileContent(): Boolean
  abstract fun getVersion(): Int

  companion object {
    @JvmField
    val EXTENSION_POINT_NAME: ExtensionPointName<FileBasedIndexExtension<*, *>> = ExtensionPointName.create("com.intellij.fileBasedIndex")
  }
}

abstract class ScalarIndexExtension<K> : FileBasedIndexExtension<K, Void>()

/**
 * The registered indexes over a project's files. A file is indexed again when its text has changed;
 * keys are stored through the index's key descriptor, as a persistent index would keep them.
 */
class FileBasedIndex private constructor() {
  private class Entry(val text: String, val keys: List<Any?>)
  private val data = ConcurrentHashMap<Pair<String, String>, Entry>()

  private fun <K> extension(indexId: ID<K, *>): FileBasedIndexExtension<K, *> {
    @Suppress("UNCHECKED_CAST")
    return FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.firstOrNull { it.getName().name == indexId.name } as FileBasedIndexExtension<K, *>?
           ?: error("no index $indexId registered")
  }

  private fun projectFiles(project: Project): List<VirtualFile> {
    val base = project.basePath?.let { Paths.get(it) } ?: return emptyList()
    return Files.walk(base).use { s -> s.filter { Files.isRegularFile(it) }.map { it.toString() }.sorted().toList() }
      .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it) }
  }

  private fun <K> keysOf(ext: FileBasedIndexExtension<K, *>, file: VirtualFile, project: Project): List<K> {
    if (!ext.getInputFilter().acceptInput(file)) return emptyList()
    val text = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file)?.text ?: return emptyList()
    val cacheKey = ext.getName().name to file.path
    data[cacheKey]?.takeIf { it.text == text }?.let {
      @Suppress("UNCHECKED_CAST")
      return it.keys as List<K>
    }
    val descriptor = ext.getKeyDescriptor()
    val keys = ext.getIndexer().map(FileContent(file, project)).keys.map { key ->
      val bytes = ByteArrayOutputStream().also { descriptor.save(DataOutputStream(it), key) }.toByteArray()
      descriptor.read(DataInputStream(ByteArrayInputStream(bytes)))
    }
    data[cacheKey] = Entry(text, keys)
    return keys
  }

  fun <K> getAllKeys(indexId: ID<K, *>, project: Project): Collection<K> {
    val ext = extension(indexId)
    return projectFiles(project).flatMap { keysOf(ext, it, project) }.distinct()
  }

  fun <K> getContainingFiles(indexId: ID<K, *>, dataKey: K, scope: GlobalSearchScope): Collection<VirtualFile> {
    val ext = extension(indexId)
    val descriptor = ext.getKeyDescriptor()
    return data.entries.filter { (k, e) -> k.first == indexId.name && e.keys.any { descriptor.isEqual(it as K, dataKey) } }
      .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.key.second) }
      .filter { scope.contains(it) }
  }

  companion object {
    private val instance = FileBasedIndex()

    @JvmStatic
    fun getInstance(): FileBasedIndex = instance
  }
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
