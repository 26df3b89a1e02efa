// Stand-in for the host (IDE platform): called members only. A project has one module, named as
// the project, whose content is the project's folder, and the non-persistent modules added to it.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

class Module private constructor(val project: Project, private val ownName: String? = null) : UserDataHolderBase(), com.intellij.openapi.Disposable {
  val name: String get() = ownName ?: project.name
  val isDisposed: Boolean get() = project.isDisposed || com.intellij.openapi.util.Disposer.isDisposed(this)
  /** The project's folder for the project's module; a non-persistent module has only [contentUrls]. */
  val contentRoots: List<String> get() = if (ownName == null) listOfNotNull(project.basePath) else emptyList()
  val moduleContentScope: GlobalSearchScope get() = GlobalSearchScope.filesInFolders(project, contentRoots)
  /** The content roots' urls added through a root model. */
  internal val contentUrls = java.util.concurrent.CopyOnWriteArrayList<String>()

  override fun dispose() {}

  override fun toString(): String = "Module($name)"

  companion object {
    private val KEY = Key.create<Module>("module")
    private val EXTRA = Key.create<java.util.concurrent.CopyOnWriteArrayList<Module>>("non-persistent modules")
    internal fun of(project: Project): Module =
      project.getUserData(KEY) ?: synchronized(project) { project.getUserData(KEY) ?: Module(project).also { project.putUserData(KEY, it) } }
    internal fun extra(project: Project): MutableList<Module> =
      project.getUserData(EXTRA) ?: synchronized(project) { project.getUserData(EXTRA) ?: java.util.concurrent.CopyOnWriteArrayList<Module>().also { project.putUserData(EXTRA, it) } }
    internal fun create(project: Project, name: String): Module = Module(project, name)
  }
}

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? {
    val base = project.basePath ?: return null
    return if (file.path == base || file.path.startsWith("$base/")) Module.of(project) else null
  }

  /** The module whose content holds the element's file. */
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? = element.containingFile.virtualFile?.let { findModuleForFile(it, element.project) }
}

object ModuleUtil {
  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? = ModuleUtilCore.findModuleForFile(file, project)
}

/** The project's modules: the one module of the stand-in's project and the non-persistent ones. */
class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module> get() = (listOf(Module.of(project)) + Module.extra(project)).toTypedArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  /** A module that lives until it is disposed or the project closes; [typeId] is not kept. */
  fun newNonPersistentModule(name: String, typeId: String): Module = Module.create(project, name).also { Module.extra(project) += it }

  fun disposeModule(module: Module) {
    Module.extra(project) -= module
    com.intellij.openapi.util.Disposer.dispose(module)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}

open class ModuleType(val id: String)

class ModuleTypeManager private constructor() {
  val defaultModuleType: ModuleType = ModuleType("GENERAL_MODULE")

  companion object {
    private val instance = ModuleTypeManager()
    @JvmStatic
    fun getInstance(): ModuleTypeManager = instance
  }
}
