// Stand-in for the host (IDE platform, built-in server helpers): called members only.
package org.jetbrains.io

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object LocalFileFinder {
  @JvmStatic
  fun findFile(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)

  /** False only for a Windows path whose drive is not there. */
  @JvmStatic
  fun windowsDriveExists(path: String): Boolean =
    !(path.length >= 2 && path[1] == ':' && path[0].isLetter()) || File(path.substring(0, 2) + "\\").exists()
}
