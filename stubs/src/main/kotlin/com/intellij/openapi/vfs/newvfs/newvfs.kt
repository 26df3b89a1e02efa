// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.IntegrityCheckCapableFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.nio.file.Path
import java.util.zip.ZipFile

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
    override val fileSystem get() = getInstance()
    override fun contentsToByteArray(): ByteArray = ZipFile(archive.toFile()).use { z -> z.getInputStream(z.getEntry(entryName)).readBytes() }
  }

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
