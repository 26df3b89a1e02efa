// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** The project's files: its one content root is its folder. */
class ProjectFileIndex private constructor(private val project: Project) {
  fun getContentRootForFile(file: VirtualFile): VirtualFile? {
    val base = project.basePath ?: return null
    return if (file.path == base || file.path.startsWith("$base/")) LocalFileSystem.getInstance().findFileByPath(base) else null
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}

object ProjectRootUtil {
  /** The project's own file for [file]: itself when in the project, else a project file linked to it, else [file]. */
  @JvmStatic
  fun findSymlinkedFileInContent(project: Project, file: VirtualFile): VirtualFile? {
    val base = project.basePath?.let { java.nio.file.Paths.get(it) } ?: return file
    if (ProjectFileIndex.getInstance(project).getContentRootForFile(file) != null) return file
    val real = runCatching { file.toNioPath().toRealPath() }.getOrNull() ?: return file
    return java.nio.file.Files.walk(base).use { paths -> paths.filter { runCatching { it.toRealPath() == real }.getOrDefault(false) }.findFirst().orElse(null) }
             ?.let { LocalFileSystem.getInstance().findFileByNioFile(it) } ?: file
  }
}
