// Stand-in for the host (IDE platform): called members only.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

/** A file that lives in memory only. */
open class LightVirtualFile(name: String) : VirtualFile(Paths.get(name)) {
  override val isValid: Boolean get() = true
  override val isDirectory: Boolean get() = false
}
