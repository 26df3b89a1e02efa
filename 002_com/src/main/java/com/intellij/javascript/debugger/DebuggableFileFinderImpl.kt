/*
 * Maps between project files and debugger URLs for the session opened from requestor. For a
 * non-local requestor, its authority and scheme are kept and FileUrlMapper extensions are
 * consulted. Lookups try those mappers first, then the built-in web server's path mapping, which
 * applies only when the URL's authority matches. Local-file URLs go straight to the local file
 * system.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls
import com.jetbrains.javascript.debugger.FileUrlMapper
import org.jetbrains.builtInWebServer.WebServerPathToFileManager
import org.jetbrains.io.LocalFileFinder
import java.nio.file.InvalidPathException

open class DebuggableFileFinderImpl(private val project: Project, internal val requestor: Url?) : DebuggableFileFinder {
  private val lazyFileUrlMappers = lazy { computeFileUrlMappers() }
  internal val authority: String?
  private val scheme: String?

  init {
    // Authority and scheme are set only for a non-local requestor; leaving them null turns off the
    // web server fallbacks.
    if (requestor == null || !requestor.isInLocalFileSystem) {
      if (requestor == null) {
        authority = null
        scheme = null
      }
      else {
        authority = requestor.authority
        scheme = requestor.scheme
      }
    }
    else {
      authority = null
      scheme = null
    }
  }

  private val fileUrlMappers by lazyFileUrlMappers

  protected open fun computeFileUrlMappers(): Array<FileUrlMapper>? {
    if (requestor == null || !requestor.isInLocalFileSystem) {
      // An empty extension list becomes null, so callers need only a null check.
      FileUrlMapper.EP_NAME.extensions.let { if (it.isEmpty()) return null else return it }
    }
    else {
      return null
    }
  }

  fun isDebuggable(file: VirtualFile, project: Project): Boolean {
    // Without an authority, every file counts as debuggable.
    return authority == null || WebServerPathToFileManager.getInstance(project).getPath(file) != null || findRemoteUrlByExtensionMappers(file).isNotEmpty()
  }

  private fun findRemoteUrlByExtensionMappers(file: VirtualFile): List<Url> {
    var result: MutableList<Url>? = null
    val mappers = fileUrlMappers
    if (mappers != null) {
      for (mapper in mappers) {
        val urls = mapper.getUrls(file, project, authority)
        if (urls.isNotEmpty()) {
          // The list is created only once a mapper yields URLs; otherwise the shared empty list is
          // returned.
          if (result == null) {
            result = SmartList()
          }
          result.addAll(urls)
        }
      }
    }
    return result ?: emptyList()
  }

  override fun findNavigatable(url: Url, project: Project): Navigatable? {
    if (url.isInLocalFileSystem) {
      return JsFileUtil.createNavigatable(project, LocalFileFinder.findFile(url.path!!))
    }

    val mappers = fileUrlMappers
    // The first non-null navigatable wins, and later mappers are not asked.
    mappers?.asSequence()?.map { it.getNavigatable(url, project, requestor) }?.firstOrNull { it != null }?.let { return it }
    return JsFileUtil.createNavigatable(project, findFileByAuthority(url, project))
  }

  override fun findFile(url: Url, project: Project): VirtualFile? {
    if (url.isInLocalFileSystem) {
      val path = url.path
      // Only paths that pass windowsDriveExists are looked up, first from the cache and then with
      // a refresh.
      if (LocalFileFinder.windowsDriveExists(path)) {
        val fileSystem = LocalFileSystem.getInstance()
        return fileSystem.findFileByPath(path)
               ?: fileSystem.refreshAndFindFileByPath(path)
      }
      return null
    }

    val mappers = fileUrlMappers
    mappers?.asSequence()?.map { it.getFile(url, project, requestor) }?.firstOrNull { it != null }?.let { return it }
    return findFileByAuthority(url, project)
  }

  private fun findFileByAuthority(url: Url, project: Project): VirtualFile? {
    // Authorities are compared ignoring case; an invalid path is logged and counts as not found.
    if (authority == null || !authority.equals(url.authority, ignoreCase = true)) {
      return null
    }

    try {
      return WebServerPathToFileManager.getInstance(project).findVirtualFile(url.path)
    }
    catch (e: InvalidPathException) {
      LOG.warn(e)
      return null
    }

  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    findRemoteUrlByExtensionMappers(file).let { if (it.isNotEmpty()) return it }

    if (authority != null) {
      WebServerPathToFileManager.getInstance(project).getPath(file)?.let { return listOf(Urls.newUrl(scheme!!, authority, "/" + it)) }
    }

    // Script files from the VM keep their own URL; any other file gets a URL built from the
    // virtual file.
    if (file is VmScriptFile) {
      return listOf(file.script.url)
    }
    return listOf(Urls.newFromVirtualFile(file))
  }

  override fun toString() = "DefaultFileFinder"
}
