package org.jetbrains.plugins.notebooks.core.impl.file

import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

/** When an origin `.ipynb` file is deleted, its loaded notebook file is deleted too (no save is left pending). */
class NotebookOriginToSourceChangePropagator : BulkFileListener {
  override fun after(events: List<VFileEvent>) {
    val fileSystem = NotebookVirtualFileSystem.getNotebookVirtualFileSystem()
    for (event in events) {
      if (event !is VFileDeleteEvent) continue
      val origin = event.file as? VirtualFileWithId ?: continue
      if (origin is NotebookVirtualFile) continue
      val notebookFile = fileSystem.fileCache[origin.id] ?: continue
      fileSystem.deleteFile(this, notebookFile)
    }
  }
}
