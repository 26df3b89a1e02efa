// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.python.sdk.pythonSdk
import org.jetbrains.jps.model.module.JpsModuleSourceRootType
import standin.host.HostLog

enum class OrderRootType { CLASSES, SOURCES }

interface OrderEntry
class LibraryOrderEntry(val library: Library?) : OrderEntry

/** A content root by its url; [file] is null where no file system holds it. */
class ContentEntry(val url: String, val file: VirtualFile?) {
  constructor(file: VirtualFile) : this(file.url, file)

  val sourceFolders: MutableList<VirtualFile> = mutableListOf()
  val excludeFolderFiles: MutableList<VirtualFile> = mutableListOf()
  fun addExcludeFolder(file: VirtualFile) {
    excludeFolderFiles += file
  }
  /**
   * The root type is ignored here, while the platform records it, so every folder added counts as
   * a plain source root.
   */
  fun addSourceFolder(file: VirtualFile, type: JpsModuleSourceRootType<*>) {
    sourceFolders += file
  }
  /**
   * A url that no file system finds is dropped here and isTestSource is ignored, while the
   * platform keeps the folder by its url.
   */
  fun addSourceFolder(url: String, isTestSource: Boolean) {
    VirtualFileManager.getInstance().findFileByUrl(url)?.let { sourceFolders += it }
  }
}

interface ModuleRootModel {
  val module: Module
  val contentEntries: Array<ContentEntry>
  val orderEntries: Array<OrderEntry>
  val sdk: Sdk?
  val contentRoots: Array<VirtualFile> get() = contentEntries.mapNotNull { it.file }.toTypedArray()
}

/** A copy of the module's roots; [commit] puts it in place. */
class ModifiableRootModel internal constructor(private val manager: ModuleRootManager) : ModuleRootModel {
  override val module: Module get() = manager.module
  val project: Project get() = module.project
  /**
   * Existing entries are shared rather than copied, so changes to them show before commit, unlike
   * the platform, which applies them only on commit.
   */
  override val contentEntries: Array<ContentEntry> = manager.contentEntries.toList().toTypedArray()
  private val entries = manager.orderEntries.toMutableList()
  override val orderEntries: Array<OrderEntry> get() = entries.toTypedArray()
  override var sdk: Sdk? = manager.sdk
  private val added = mutableListOf<ContentEntry>()
  val moduleLibraryTable: LibraryTable = LibraryTable()

  fun addContentEntry(file: VirtualFile): ContentEntry = ContentEntry(file).also { added += it }
  fun addContentEntry(url: String): ContentEntry = ContentEntry(url, VirtualFileManager.getInstance().findFileByUrl(url)).also { added += it }
  /** The module takes the project's interpreter. */
  fun inheritSdk() {
    sdk = null
  }
  fun addOrderEntry(entry: OrderEntry) { entries += entry }

  /**
   * No write action is required here, while the platform's commit asserts one.
   */
  fun commit() {
    entries += moduleLibraryTable.libraries.map { LibraryOrderEntry(it) }
    manager.state = ModuleRootManager.State((contentEntries.toList() + added).toTypedArray(), entries.toTypedArray(), sdk)
    HostLog.event("module roots changed: ${module.name} (sdk ${sdk?.homePath}, sources ${manager.getSourceRoots(false).map { it.path }})")
  }

  /** Drops the changes; the module keeps its roots. */
  fun dispose() = added.clear()
}

class ModuleRootManager private constructor(override val module: Module) : ModuleRootModel {
  internal class State(val contentEntries: Array<ContentEntry>, val orderEntries: Array<OrderEntry>, val sdk: Sdk?)

  @Volatile
  internal var state = State(emptyArray(), emptyArray(), null)
  override val contentEntries: Array<ContentEntry> get() = state.contentEntries
  override val orderEntries: Array<OrderEntry> get() = state.orderEntries
  /** The module's own interpreter, else the project's. */
  override val sdk: Sdk? get() = state.sdk ?: module.project.pythonSdk
  val modifiableModel: ModifiableRootModel get() = ModifiableRootModel(this)

  /**
   * The flag is ignored here, so test roots are never left out, unlike the platform.
   */
  fun getSourceRoots(includingTests: Boolean): Array<VirtualFile> = contentEntries.flatMap { it.sourceFolders }.toTypedArray()
  /** The class roots of the module's libraries. */
  val libraryRoots: List<VirtualFile>
    get() = orderEntries.filterIsInstance<LibraryOrderEntry>().flatMap { it.library?.getUrls(OrderRootType.CLASSES)?.toList().orEmpty() }
      .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.removePrefix("file://")) }

  companion object {
    private val KEY = Key.create<ModuleRootManager>("ModuleRootManager")
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = synchronized(module) {
      module.getUserData(KEY) ?: ModuleRootManager(module).also { module.putUserData(KEY, it) }
    }
  }
}

object ModuleRootModificationUtil {
  @JvmStatic
  fun addDependency(module: Module, library: Library) {
    ModuleRootManager.getInstance(module).modifiableModel.apply { addOrderEntry(LibraryOrderEntry(library)) }.commit()
  }
}

/** The project's files: its one content root is its folder. */
class ProjectFileIndex private constructor(private val project: Project) {
  /**
   * Only the project folder counts as a content root here, not the modules' roots as in the
   * platform.
   */
  fun getContentRootForFile(file: VirtualFile): VirtualFile? {
    val base = project.basePath ?: return null
    return if (file.path == base || file.path.startsWith("$base/")) LocalFileSystem.getInstance().findFileByPath(base) else null
  }

  /** The module whose content holds [file]: by the urls of the modules' content roots, else by their folders. */
  fun getModuleForFile(file: VirtualFile): Module? =
    ModuleManager.getInstance(project).modules.firstOrNull { m ->
      ModuleRootManager.getInstance(m).contentEntries.any { file.url == it.url || file.url.startsWith("${it.url.trimEnd('/')}/") }
    } ?: ModuleUtilCore.findModuleForFile(file, project)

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
