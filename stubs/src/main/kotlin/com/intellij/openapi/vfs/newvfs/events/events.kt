// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

/** A change of a file in the VFS. */
open class VFileEvent(open val file: VirtualFile?)
