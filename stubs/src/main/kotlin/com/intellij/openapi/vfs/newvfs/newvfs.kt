// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.IntegrityCheckCapableFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/** A named value kept per file; here in memory, for the life of the process. */
class FileAttribute(val id: String) {
  /**
   * Values are keyed by the file's path and the attribute id. A renamed or moved file therefore
   * loses its attributes here. The platform keys attributes by the file's record, so there they
   * survive a rename.
   */
  fun readFileAttribute(file: VirtualFile): AttributeInputStream? = store[file.path to id]?.let { AttributeInputStream(it) }
  fun writeFileAttribute(file: VirtualFile): AttributeOutputStream = AttributeOutputStream { store[file.path to id] = it }

  private companion object {
    val store = ConcurrentHashMap<kotlin.Pair<String, String>, ByteArray>()
  }
}

class AttributeInputStream(bytes: ByteArray) : DataInputStream(ByteArrayInputStream(bytes)) {
  fun readEnumeratedString(): String? = if (readBoolean()) readUTF() else null
}

class AttributeOutputStream(private val onClose: (ByteArray) -> Unit) : DataOutputStream(ByteArrayOutputStream()) {
  fun writeEnumeratedString(value: String?) {
    writeBoolean(value != null)
    if (value != null) writeUTF(value)
  }

  override fun close() {
    super.close()
    onClose((out as ByteArrayOutputStream).toByteArray())
  }
}

interface BulkFileListener {
  fun before(events: List<VFileEvent>) {}
  fun after(events: List<VFileEvent>) {}

  companion object {
    /** The VFS changes topic (also VirtualFileManager.VFS_CHANGES), which listeners of this type subscribe to. */
    @JvmField
    val TOPIC: Topic<BulkFileListener> = Topic("VFS changes", BulkFileListener::class.java)
  }
}

/** A file system of the entries of archives. */
abstract class ArchiveFileSystem : VirtualFileSystem() {
  /** The archive, in the local file system, that holds [entry]. */
  abstract fun getLocalByEntry(entry: VirtualFile): VirtualFile?
}

/** Entries of zip and jar files, read with java.util.zip. */
class JarFileSystem private constructor() : ArchiveFileSystem(), IntegrityCheckCapableFileSystem {
  /** An entry of [archive]. */
  class Entry(val archive: Path, val entryName: String) : VirtualFile(archive.resolve(entryName)) {
    override val name: String get() = entryName.substringAfterLast('/')
    override val path: String get() = archive.toString().replace('\\', '/') + "!/" + entryName
    override val url: String get() = "jar://$path"
    override val fileSystem get() = getInstance()
    override fun contentsToByteArray(): ByteArray = ZipFile(archive.toFile()).use { z -> z.getInputStream(z.getEntry(entryName)).readBytes() }
  }

  override fun getProtocol(): String = "jar"

  /** `archive!/entry` */
  override fun findFileByPath(path: String): VirtualFile? =
    path.indexOf("!/").takeIf { it > 0 }?.let { findEntry(java.nio.file.Paths.get(path.substring(0, it)), path.substring(it + 2)) }

  fun findEntry(archive: Path, entryName: String): VirtualFile? =
    ZipFile(archive.toFile()).use { z -> z.getEntry(entryName) }?.let { Entry(archive, entryName) }

  override fun getLocalByEntry(entry: VirtualFile): VirtualFile? = (entry as? Entry)?.let { LocalFileSystem.getInstance().findFileByNioFile(it.archive) }

  override fun getEntryCrc(file: VirtualFile): Long {
    val entry = file as? Entry ?: throw java.io.IOException("$file is no archive entry")
    return ZipFile(entry.archive.toFile()).use { z -> z.getEntry(entry.entryName)?.crc ?: throw java.io.IOException("no entry $file") }
  }

  companion object {
    private val fs = JarFileSystem()
    @JvmStatic
    fun getInstance(): JarFileSystem = fs
  }
}
