// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.search

import com.intellij.openapi.vfs.VirtualFile

/** A set of files, here given by the folders it covers. */
open class GlobalSearchScope(private val roots: Collection<String>) {
  open fun contains(file: VirtualFile): Boolean = roots.any { file.path == it || file.path.startsWith("$it/") }
}
