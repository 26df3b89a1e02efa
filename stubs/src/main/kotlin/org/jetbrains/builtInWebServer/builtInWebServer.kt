// Stand-in for the host (IDE platform, built-in web server): called members only. It serves the
// project's folder: a file's path on the server is its path in the project.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

class WebServerPathToFileManager private constructor(private val project: Project) {
  fun getPath(file: VirtualFile): String? {
    val base = project.basePath ?: return null
    return file.path.takeIf { it.startsWith("$base/") }?.removePrefix("$base/")
  }

  /** The file at [path] on the server; throws InvalidPathException for a path that can't be one. */
  fun findVirtualFile(path: String): VirtualFile? {
    val base = project.basePath ?: return null
    return LocalFileSystem.getInstance().findFileByNioFile(Paths.get(base, path.removePrefix("/")))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WebServerPathToFileManager = WebServerPathToFileManager(project)
  }
}
