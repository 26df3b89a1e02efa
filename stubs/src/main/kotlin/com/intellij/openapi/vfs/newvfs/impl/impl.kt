// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs.newvfs.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A local file with its id: one id per path for the application's life. */
open class VirtualFileImpl(nio: Path) : VirtualFile(nio), VirtualFileWithId {
  override val id: Int = ids.computeIfAbsent(path) { next.incrementAndGet() }

  private companion object {
    val ids = ConcurrentHashMap<String, Int>()
    val next = AtomicInteger()
  }
}
