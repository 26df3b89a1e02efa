// Stand-in for the host (IDE platform): called members only.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

/** A file that lives in memory only. */
class LightVirtualFile(name: String) : VirtualFile(Paths.get(name))
