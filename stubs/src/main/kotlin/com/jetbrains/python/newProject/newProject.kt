// Stand-in for the host (Python plug-in, the new-project dialog): called members only.
package com.jetbrains.python.newProject

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.remote.PyProjectSynchronizer
import java.io.File
import javax.swing.Icon
import javax.swing.JComponent

/** A kind of Python project in the new-project dialog (`com.jetbrains.python.newProjectGenerator`). */
abstract class PythonProjectGenerator<T : Any> {
  abstract fun getName(): String
  abstract fun getLogo(): Icon
  abstract fun getProjectSettings(): T
  open fun getSettingsPanel(baseDir: File?): JComponent? = null
  protected abstract fun configureProject(project: Project, baseDir: VirtualFile, settings: T, module: Module, synchronizer: PyProjectSynchronizer?)

  /** What the dialog does once the project and its module exist: this generator sets them up. */
  fun generateProject(project: Project, baseDir: VirtualFile, settings: T, module: Module) =
    configureProject(project, baseDir, settings, module, null)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PythonProjectGenerator<*>> = ExtensionPointName.create("com.jetbrains.python.newProjectGenerator")
  }
}
