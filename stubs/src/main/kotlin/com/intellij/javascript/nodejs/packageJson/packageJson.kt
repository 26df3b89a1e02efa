// Stand-in for the host (Node.js support): called members only.
package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Paths

/** The package.json files of a project, outside node_modules. */
class PackageJsonFileManager private constructor(private val project: Project) {
  val validPackageJsonFiles: Set<VirtualFile>
    get() {
      val base = project.basePath?.let { Paths.get(it) }?.takeIf { Files.isDirectory(it) } ?: return emptySet()
      return Files.walk(base).use { paths ->
        paths.filter { it.fileName.toString() == "package.json" && "node_modules" !in it.toString() }.toList()
      }.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.toSet()
    }

  companion object {
    /**
     * Each call builds a new manager in this stub, while the IDE returns the project's single
     * service instance.
     */
    @JvmStatic
    fun getInstance(project: Project): PackageJsonFileManager = PackageJsonFileManager(project)
  }
}
