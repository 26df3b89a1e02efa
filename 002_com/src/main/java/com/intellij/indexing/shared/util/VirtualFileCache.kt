/*
 * Caches one value per VirtualFile, computed on demand by the subclass through getOrComputeValue.
 * A VFS listener evicts the entry of every file named in an event just before the change is
 * applied, so the next lookup recomputes it. The listener is registered with this cache as its
 * parent disposable, so disposing the cache removes it.
 */
package com.intellij.indexing.shared.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.util.concurrent.ConcurrentHashMap

abstract class VirtualFileCache<Value> : Disposable {
  internal val computedHashes = ConcurrentHashMap<VirtualFile, Value>()

  init {
    // Drops cached values of files before they are changed in the VFS
    VirtualFileManager.getInstance().addAsyncFileListener(object : AsyncFileListener {
      override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
        // Events without a file are skipped.
        val allFiles = events.mapNotNull { it.file }
        return object : AsyncFileListener.ChangeApplier {
          override fun beforeVfsChange() {
            allFiles.forEach {
              computedHashes.remove(it)
            }
          }
        }
      }
    }, this)
  }

  protected abstract fun computeValue(file: VirtualFile): Value

  override fun dispose() {
  }

  fun getOrComputeValue(file: VirtualFile): Value {
    // computeIfAbsent stores nothing when computeValue returns null, so null results are
    // recomputed on every call.
    return computedHashes.computeIfAbsent(file) {
      computeValue(it)
    }
  }
}
