// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** The project's files: its one content root is its folder. */
class ProjectFileIndex private constructor(private val project: Project) {
  fun getContentRootForFile(file: VirtualFile): VirtualFile? {
    val base = project.basePath ?: return null
    return if (file.path == base || file.path.startsWith("$base/")) LocalFileSystem.getInstance().findFileByPath(base) else null
  }

  /** The module whose content holds [file]: a non-persistent module by its root urls, else the project's module. */
  fun getModuleForFile(file: VirtualFile): Module? =
    ModuleManager.getInstance(project).modules.firstOrNull { m -> m.contentUrls.any { file.url == it || file.url.startsWith("${it.trimEnd('/')}/") } }
    ?: ModuleUtilCore.findModuleForFile(file, project)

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

class OrderRootType private constructor(val name: String) {
  companion object {
    @JvmField val CLASSES = OrderRootType("CLASSES")
    @JvmField val SOURCES = OrderRootType("SOURCES")
  }
}

class SourceFolder(val url: String, val isTestSource: Boolean)

class ContentEntry(val url: String) {
  val sourceFolders = mutableListOf<SourceFolder>()
  fun addSourceFolder(url: String, isTestSource: Boolean): SourceFolder = SourceFolder(url, isTestSource).also { sourceFolders += it }
}

/** A module's roots being changed: content entries and module libraries, kept on [commit]. */
class ModifiableRootModel internal constructor(val module: Module) {
  private val entries = mutableListOf<ContentEntry>()
  val moduleLibraryTable: LibraryTable = LibraryTable()
  var isSdkInherited: Boolean = false
    private set

  fun addContentEntry(url: String): ContentEntry = ContentEntry(url).also { entries += it }
  fun inheritSdk() { isSdkInherited = true }
  fun commit() { module.contentUrls += entries.map { it.url } }
}

class ModuleRootManager private constructor(private val module: Module) {
  val modifiableModel: ModifiableRootModel get() = ModifiableRootModel(module)

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
