// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic

interface BulkFileListener {
  fun before(events: List<VFileEvent>) {}
  fun after(events: List<VFileEvent>) {}

  companion object {
    /** The VFS changes topic (also VirtualFileManager.VFS_CHANGES), which listeners of this type subscribe to. */
    @JvmField
    val TOPIC: Topic<BulkFileListener> = Topic("VFS changes", BulkFileListener::class.java)
  }
}
