// Stand-in for the host (IDE platform, indexes): called members only.
package com.intellij.util.indexing

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.io.DataExternalizer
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

/** Accepts the files of the given types. */
open class DefaultFileTypeSpecificInputFilter(private vararg val fileTypes: FileType) : FileBasedIndexInputFilter {
  override fun acceptInput(file: VirtualFile): Boolean = fileTypes.any { it == file.fileType }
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

fun interface DataIndexer<K, V, I> {
  fun map(inputData: I): Map<K, V?>
}

fun interface FileBasedIndexInputFilter {
  fun acceptInput(file: VirtualFile): Boolean
}

/** An index over the files of a project (extension point `com.intellij.fileBasedIndex`). */
abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>
  abstract fun getIndexer(): DataIndexer<K, V, FileContent>
  abstract fun getKeyDescriptor(): KeyDescriptor<K>
  /** How values are stored; an index that keeps keys only ([ScalarIndexExtension]) has none. */
  open fun getValueExternalizer(): DataExternalizer<V>? = null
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
 * The registered indexes over the files below a project's folder. A file is indexed again when its
 * text changed; keys and values go through the index's descriptors, as a stored index keeps them.
 */
class FileBasedIndex private constructor() {
  private class Entry(val text: String, val map: Map<Any?, Any?>)
  private val data = ConcurrentHashMap<Pair<String, String>, Entry>()

  fun interface ValueProcessor<V> {
    fun process(file: VirtualFile, value: V): Boolean
  }

  @Suppress("UNCHECKED_CAST")
  private fun <K, V> extension(id: ID<K, V>): FileBasedIndexExtension<K, V> =
    FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.firstOrNull { it.getName().name == id.name } as FileBasedIndexExtension<K, V>?
    ?: error("no index $id registered")

  private fun projectFiles(project: Project): List<VirtualFile> {
    val base = project.basePath?.let { Paths.get(it) } ?: return emptyList()
    return Files.walk(base).use { s -> s.filter { Files.isRegularFile(it) }.map { it.toString() }.sorted().toList() }
      .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it) }
  }

  private fun <T> roundTrip(externalizer: DataExternalizer<T>, value: T): T {
    val bytes = ByteArrayOutputStream().also { externalizer.save(DataOutputStream(it), value) }.toByteArray()
    return externalizer.read(DataInputStream(ByteArrayInputStream(bytes)))
  }

  @Suppress("UNCHECKED_CAST")
  private fun <K, V> mapOf(ext: FileBasedIndexExtension<K, V>, file: VirtualFile, project: Project): Map<K, V?> {
    if (!ext.getInputFilter().acceptInput(file)) return emptyMap()
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return emptyMap()
    val cacheKey = ext.getName().name to file.path
    data[cacheKey]?.takeIf { it.text == text }?.let { return it.map as Map<K, V?> }
    val values = ext.getValueExternalizer()
    val map = ext.getIndexer().map(FileContent(file, project)).entries
      .associate { roundTrip(ext.getKeyDescriptor(), it.key) to it.value?.let { v -> if (values == null) v else roundTrip(values, v) } }
    data[cacheKey] = Entry(text, map as Map<Any?, Any?>)
    return map
  }

  fun <K, V> getAllKeys(indexId: ID<K, V>, project: Project): Collection<K> {
    val ext = extension(indexId)
    return projectFiles(project).flatMap { mapOf(ext, it, project).keys }.distinct()
  }

  /** Hands [processor] the value of [dataKey] in each file of [scope] (or in [inFile] only); false when it stopped. */
  fun <K, V> processValues(indexId: ID<K, V>, dataKey: K, inFile: VirtualFile?, processor: ValueProcessor<in V>, scope: GlobalSearchScope): Boolean {
    val ext = extension(indexId)
    val project = scope.project ?: return true
    for (file in inFile?.let { listOf(it) } ?: projectFiles(project).filter { scope.contains(it) }) {
      val map = mapOf(ext, file, project)
      val key = map.keys.firstOrNull { ext.getKeyDescriptor().isEqual(it, dataKey) } ?: continue
      if (!processor.process(file, map.getValue(key) as V)) return false
    }
    return true
  }

  /** The files of [scope] whose index holds [dataKey]. */
  fun <K> getContainingFiles(indexId: ID<K, *>, dataKey: K, scope: GlobalSearchScope): Collection<VirtualFile> {
    val ext = extension(indexId)
    val project = scope.project ?: return emptyList()
    return projectFiles(project).filter { scope.contains(it) && mapOf(ext, it, project).keys.any { k -> ext.getKeyDescriptor().isEqual(k, dataKey) } }
  }

  companion object {
    private val instance = FileBasedIndex()

    @JvmStatic
    fun getInstance(): FileBasedIndex = instance
  }
}
