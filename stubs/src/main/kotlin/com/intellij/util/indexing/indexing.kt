// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.indexing

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

/** What an indexer is given: the file and its content as it is on disk. */
class FileContent(val file: VirtualFile, val content: ByteArray) : UserDataHolderBase() {
  constructor(file: VirtualFile) : this(file, file.contentsToByteArray())

  val fileName: String get() = file.name
  val contentAsText: CharSequence by lazy { String(content, Charsets.UTF_8) }
}

object IndexingDataKeys {
  /** Text to index in place of the file content. */
  @JvmField
  val FILE_TEXT_CONTENT_KEY: Key<CharSequence> = Key.create("FILE_TEXT_CONTENT_KEY")
}
