// Stand-in for the host (IDE platform): called members only. A project has one module, named as
// the project, whose content is the project's folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

class Module private constructor(val project: Project) {
  val name: String get() = project.name
  val isDisposed: Boolean get() = project.isDisposed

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
