// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide.projectView.actions

import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.vfs.VirtualFile

object MarkRootActionBase {
  /** The content entry whose root holds [file]. */
  @JvmStatic
  fun findContentEntry(model: ModifiableRootModel, file: VirtualFile): ContentEntry? =
    model.contentEntries.firstOrNull { e -> e.file?.let { file.path == it.path || file.path.startsWith(it.path + "/") } == true }
}
