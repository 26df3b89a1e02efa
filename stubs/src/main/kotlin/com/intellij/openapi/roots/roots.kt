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
