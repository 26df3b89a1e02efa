// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service

/** A project opened on a folder. */
class Project(val name: String, val basePath: String?) : ComponentManager() {
  override val level: Service.Level get() = Service.Level.PROJECT
  val isDefault: Boolean get() = false
  override fun toString(): String = "Project($name)"
}

object ProjectUtil {
  /** The last project opened, if any. */
  @JvmStatic fun guessCurrentProject(component: javax.swing.JComponent?): Project? = ProjectManager.opened.lastOrNull()
}

/** The projects the start has opened. */
class ProjectManager {
  val openProjects: Array<Project> get() = opened.toTypedArray()

  companion object {
    @JvmStatic val opened: MutableList<Project> = java.util.concurrent.CopyOnWriteArrayList()
    private val instance = ProjectManager()
    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}
/** Marks what works while indexes are being built. */
interface DumbAware
