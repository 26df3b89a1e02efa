// Stand-in for the host (Jupyter plug-in, remote servers): called members only. No remote server
// is connected in the stand-in, so its file system holds no file.
package org.jetbrains.plugins.notebooks.jupyter.remote.vfs

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

abstract class JupyterRemoteVirtualFile(nio: Path) : VirtualFile(nio)

class JupyterRemoteFileSystem private constructor() {
  fun findFileByPath(path: String): JupyterRemoteVirtualFile? = null

  companion object {
    private val instance = JupyterRemoteFileSystem()
    @JvmStatic
    fun getInstance(): JupyterRemoteFileSystem = instance
  }
}
