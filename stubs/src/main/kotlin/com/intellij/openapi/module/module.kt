// Stand-in for the host (IDE platform): called members only. A project has one module at first,
// named as the project, whose content is the project's folder; more can be added, among them
// non-persistent ones that live until they are disposed.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

/** A module of a project: its content roots, SDK and libraries are kept by [ModuleRootManager]. */
class Module(val project: Project, val name: String) : UserDataHolderBase(), com.intellij.openapi.Disposable {
  val isDisposed: Boolean get() = project.isDisposed || com.intellij.openapi.util.Disposer.isDisposed(this)
  val contentRoots: List<String> get() = ModuleRootManager.getInstance(this).contentRoots.map { it.path }
  val moduleContentScope: GlobalSearchScope get() = GlobalSearchScope.filesInFolders(project, contentRoots)
  override fun dispose() {}
  override fun toString(): String = "Module($name)"
}

open class ModuleType<T>(val id: String)

class ModuleTypeManager private constructor() {
  val defaultModuleType: ModuleType<*> = ModuleType<Any>("GENERAL_MODULE")

  companion object {
    private val instance = ModuleTypeManager()
    @JvmStatic
    fun getInstance(): ModuleTypeManager = instance
  }
}

class ModuleManager private constructor(private val project: Project) {
  private val list = java.util.concurrent.CopyOnWriteArrayList<Module>()

  /** The project's modules; the first request makes the module of the project's folder. */
  val modules: Array<Module>
    get() = synchronized(list) {
      if (list.isEmpty()) newModule(project.name, project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) })
      list.toTypedArray()
    }

  /** Adds a module whose content root is [contentRoot]. */
  fun newModule(name: String, contentRoot: VirtualFile?): Module =
    Module(project, name).also { m ->
      list += m
      contentRoot?.let { ModuleRootManager.getInstance(m).modifiableModel.apply { addContentEntry(it) }.commit() }
    }

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  /** A module that lives until it is disposed or the project closes; [typeId] is not kept. */
  fun newNonPersistentModule(name: String, typeId: String): Module {
    modules
    return newModule(name, null)
  }

  fun disposeModule(module: Module) {
    list -= module
    com.intellij.openapi.util.Disposer.dispose(module)
  }

  companion object {
    private val KEY = Key.create<ModuleManager>("ModuleManager")
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = synchronized(project) {
      project.getUserData(KEY) ?: ModuleManager(project).also { project.putUserData(KEY, it) }
    }
  }
}

object ModuleUtilCore {
  /** The module whose content root holds [file], the innermost root when several do. */
  @JvmStatic
  fun findModuleForFile(file: VirtualFile?, project: Project): Module? {
    val path = file?.path ?: return null
    return ModuleManager.getInstance(project).modules.flatMap { m -> m.contentRoots.map { it to m } }
      .filter { (root, _) -> path == root || path.startsWith("$root/") }.maxByOrNull { it.first.length }?.second
  }

  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile?.virtualFile ?: (element as? com.intellij.psi.PsiDirectory)?.virtualFile
    return findModuleForFile(file, element.project)
  }
}

object ModuleUtil {
  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? = ModuleUtilCore.findModuleForFile(file, project)
}

