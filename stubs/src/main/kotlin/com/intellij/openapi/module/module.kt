// Stand-in for the host (IDE platform): called members only. A project has one module, named as
// the project, whose content is the project's folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

class Module private constructor(val project: Project) : UserDataHolderBase() {
  val name: String get() = project.name
  val isDisposed: Boolean get() = project.isDisposed
  val contentRoots: List<String> get() = listOfNotNull(project.basePath)
  val moduleContentScope: GlobalSearchScope get() = GlobalSearchScope.filesInFolders(project, contentRoots)

  override fun toString(): String = "Module($name)"

  companion object {
    private val KEY = Key.create<Module>("module")
    internal fun of(project: Project): Module =
      project.getUserData(KEY) ?: synchronized(project) { project.getUserData(KEY) ?: Module(project).also { project.putUserData(KEY, it) } }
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

/** The project's modules: the one module of the stand-in's project. */
class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module> get() = arrayOf(Module.of(project))

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}
