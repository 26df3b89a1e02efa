// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

/** A module of a project: here one per project, whose content is the project's folder. */
class Module internal constructor(val project: Project, val name: String) : UserDataHolderBase() {
  val contentRoots: List<String> get() = listOfNotNull(project.basePath)
  val moduleContentScope: GlobalSearchScope get() = GlobalSearchScope.filesInFolders(project, contentRoots)
  override fun toString(): String = "Module($name)"
}

class ModuleManager private constructor(project: Project) {
  val modules: Array<Module> = arrayOf(Module(project, project.name))

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<ModuleManager>("module.manager")

    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getUserData(KEY) ?: synchronized(project) {
      project.getUserData(KEY) ?: ModuleManager(project).also { project.putUserData(KEY, it) }
    }
  }
}

object ModuleUtilCore {
  /** The module whose content holds the element's file. */
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile.virtualFile
    return ModuleManager.getInstance(element.project).modules.firstOrNull { it.moduleContentScope.contains(file) }
  }
}
