/*
 * Resolves debugger URLs whose path is an absolute local file path into virtual files, and turns
 * files back into local-file URLs.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootUtil
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import org.jetbrains.debugger.ScriptDebuggerUrls

open class LocalFileSystemFileFinder : DebuggableFileFinder {
  override fun findFile(url: Url, project: Project): VirtualFile? {
    val path = url.path
    if (!OSAgnosticPathUtil.isAbsolute(path)) {
      return null
    }

    var file = LocalFileSystem.getInstance().findFileByPath(path)
    // The refreshing lookup is done only for paths strictly under the project base directory.
    if (file == null) {
      val projectBasePath = project.basePath
      if (projectBasePath != null && FileUtil.isAncestor(projectBasePath, path, true)) {
        file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
      }
    }
    // A found file is swapped for its symlinked counterpart in project content under a read
    // action. If that yields null, findByRelativePath is tried with the same path.
    file = file?.let {
      ApplicationManager.getApplication().runReadAction(Computable { ProjectRootUtil.findSymlinkedFileInContent(project, it) })
    }
    return file ?: findByRelativePath(path, project)
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    val path = file.path
    return listOf(ScriptDebuggerUrls.newLocalFileUrl(path))
  }
}
