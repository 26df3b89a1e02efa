// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** A project opened on a folder; it is open until disposed. */
class Project(val name: String, val basePath: String?) : ComponentManager() {
  override val level: Service.Level get() = Service.Level.PROJECT

  init {
    ProjectManager.openProjects += this
  }

  override fun dispose() {
    ProjectManager.openProjects -= this
    super.dispose()
  }

  override fun toString(): String = "Project($name)"
}

object ProjectManager {
  val openProjects: MutableList<Project> = CopyOnWriteArrayList()
}

/** The open project whose folder holds the file; else the only open project. */
class ProjectLocator private constructor() {
  fun guessProjectForFile(file: VirtualFile?): Project? {
    val path = file?.path ?: return null
    return ProjectManager.openProjects.firstOrNull { p -> p.basePath?.let { path == it || path.startsWith("$it/") } == true }
           ?: ProjectManager.openProjects.singleOrNull()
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
}

/** Marks what works while indexes are being built. */
interface DumbAware

abstract class DumbAwareAction(text: String? = null) : AnAction(text), DumbAware
