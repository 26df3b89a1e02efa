// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap

/** A named value kept per file; here in memory, for the life of the process. */
class FileAttribute(val id: String) {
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
