package com.intellij.indexing.shared.platform.hash

import com.intellij.indexing.shared.util.VirtualFileCache
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.IndexedFile
import java.security.MessageDigest

/** A kind of content hash that shared indexes are keyed by. */
interface SharedIndexContentHash {
  val id: String
}

/** Hashes of archive entries from the archive's id, the entry's name and its CRC. */
object SharedIndexCrcArchiveHash : SharedIndexContentHash {
  override val id: String get() = "crc-archive"
}

/** Computes one kind of content hash (`com.intellij.sharedIndexContentHashProvider`). */
interface SharedIndexContentHashProvider {
  fun getInfo(): SharedIndexContentHash
  fun computeHash(content: IndexedFile): ByteArray?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SharedIndexContentHashProvider> = ExtensionPointName.create("com.intellij.sharedIndexContentHashProvider")
  }
}

/** The id of each archive: the SHA-256 of its bytes, so copies of one archive share it. */
class ArchiveNameCache : VirtualFileCache<String?>() {
  override fun computeValue(file: VirtualFile): String? =
    runCatching { MessageDigest.getInstance("SHA-256").digest(file.contentsToByteArray()).joinToString("") { "%02x".format(it) } }.getOrNull()
}
