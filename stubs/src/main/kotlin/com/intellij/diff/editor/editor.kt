// Stand-in for the host (IDE platform): called members only.
package com.intellij.diff.editor

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

/** The file a diff editor tab shows. */
open class DiffVirtualFile(name: String) : VirtualFile(Paths.get(name))
