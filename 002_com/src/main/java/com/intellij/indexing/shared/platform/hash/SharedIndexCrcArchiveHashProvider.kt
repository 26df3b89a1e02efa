/*
 * Builds a content hash for files inside archives from the archive's cached identifier, the entry
 * name and the CRC the file system reports for that entry, so the entry's bytes are never read.
 * computeHash resolves the entry's local archive file through getArchiveFile, looks up its
 * identifier, then reads the CRC, and returns null as soon as any of these is missing.
 */
package com.intellij.indexing.shared.platform.hash

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.IntegrityCheckCapableFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.IndexedHashesSupport
import java.io.IOException

class SharedIndexCrcArchiveHashProvider : SharedIndexContentHashProvider {
  override fun getInfo(): SharedIndexContentHash {
    return SharedIndexCrcArchiveHash
  }

  override fun computeHash(content: IndexedFile): ByteArray? {
    val entry = content.file

    // Only entries of archives whose file system can report entry CRCs are hashed
    val fs = entry.fileSystem
    if (fs !is ArchiveFileSystem || fs !is IntegrityCheckCapableFileSystem) return null
    val archiveFile = getArchiveFile(entry, fs) ?: return null
    // The identifier comes from the shared ArchiveNameCache service, so it is computed once per
    // archive file; a null identifier means no hash.
    val archiveId = service<ArchiveNameCache>().getOrComputeValue(archiveFile) ?: return null
    val crc = try {
      fs.getEntryCrc(entry)
    }
    catch (e: IOException) {
      return null
    }
    // A zero CRC is treated as unknown, so such entries get no hash.
    if (crc == 0L) return null

    // With identifier "a", entry "X.class" and CRC 42, the source is the bytes of "a:X.class:42".
    val hashSource = "$archiveId:${entry.name}:$crc".toByteArray()
    return IndexedHashesSupport.calculateIndexedHash(content, hashSource)
  }

  private fun getArchiveFile(archiveEntry: VirtualFile, fs: ArchiveFileSystem): VirtualFile? {
    val localFile = fs.getLocalByEntry(archiveEntry)
    if (localFile != null) {
      // Throws IllegalStateException if the archive resolves to a file outside the local file
      // system.
      check(localFile.isInLocalFileSystem)
    }
    return localFile
  }
}
