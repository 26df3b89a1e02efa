// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile

/** A project opened on a folder; it is open until disposed. */
class Project(val name: String, val basePath: String?) : ComponentManager() {
  override val level: Service.Level get() = Service.Level.PROJECT
  val isDefault: Boolean get() = false

  init {
    ProjectManager.opened += this
  }

  override fun dispose() {
    ProjectManager.opened -= this
    super.dispose()
  }

  override fun toString(): String = "Project($name)"
}

/** The open projects: each project from its making until it is disposed or the start closes it. */
class ProjectManager {
  val openProjects: Array<Project> get() = opened.toTypedArray()

  companion object {
    @JvmStatic val opened: MutableSet<Project> = java.util.concurrent.CopyOnWriteArraySet()
    private val instance = ProjectManager()
    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}

/** The open project whose folder holds the file; else the only open project. */
class ProjectLocator private constructor() {
  fun guessProjectForFile(file: VirtualFile?): Project? {
    val path = file?.path ?: return null
    return ProjectManager.opened.firstOrNull { p -> p.basePath?.let { path == it || path.startsWith("$it/") } == true }
           ?: ProjectManager.opened.singleOrNull()
  }

  companion object {
    private val instance = ProjectLocator()
    @JvmStatic
    fun getInstance(): ProjectLocator = instance
  }
}

object ProjectUtil {
  @JvmStatic
  fun guessProjectForFile(file: VirtualFile?): Project? = ProjectLocator.getInstance().guessProjectForFile(file)

  /** Where the IDE keeps the project's own data: `.idea` under its folder. */
  @JvmStatic
  fun getProjectDataPathRoot(project: Project): java.nio.file.Path =
    java.nio.file.Files.createDirectories(java.nio.file.Paths.get(project.basePath ?: ".").resolve(".idea"))

  @JvmStatic
  fun getModules(project: Project): Array<com.intellij.openapi.module.Module> = com.intellij.openapi.module.ModuleManager.getInstance(project).modules

  @JvmStatic
  fun getRootManager(module: com.intellij.openapi.module.Module): com.intellij.openapi.roots.ModuleRootManager =
    com.intellij.openapi.roots.ModuleRootManager.getInstance(module)
  /** The last project opened, if any. */
  @JvmStatic fun guessCurrentProject(component: javax.swing.JComponent?): Project? = ProjectManager.opened.lastOrNull()
}

/** Marks what works while indexes are being built. */
interface DumbAware

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: javax.swing.Icon? = null) : AnAction(text), DumbAware
