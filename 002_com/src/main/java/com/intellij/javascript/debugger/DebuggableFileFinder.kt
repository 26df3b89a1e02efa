package com.intellij.javascript.debugger

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.Url
import java.nio.file.Paths

internal val LOG = logger<DebuggableFileFinderImpl>()

/** Maps the URLs a debugged VM knows scripts by to the project's files, and back. */
interface DebuggableFileFinder {
  fun findFile(url: Url, project: Project): VirtualFile?

  fun findNavigatable(url: Url, project: Project): Navigatable? = JsFileUtil.createNavigatable(project, findFile(url, project))

  fun getRemoteUrls(file: VirtualFile): List<Url>

  /** The project file at [path] taken relative to the project's folder. */
  fun findByRelativePath(path: String, project: Project): VirtualFile? {
    val base = project.basePath ?: return null
    return runCatching { LocalFileSystem.getInstance().findFileByNioFile(Paths.get(base, path.trimStart('/'))) }.getOrNull()
  }
}

object JsFileUtil {
  /** A way to open [file] in an editor; null when there is no file. */
  @JvmStatic
  fun createNavigatable(project: Project, file: VirtualFile?): Navigatable? = file?.let { OpenFileDescriptor(project, it) }
}
