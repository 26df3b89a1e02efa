// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(requestor: Any?) {
  abstract val file: VirtualFile?
}

class VFileDeleteEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor)

class VFileContentChangeEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor)
