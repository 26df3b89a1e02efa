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

/**
 * A kind of Python project in the new-project dialog (`com.jetbrains.python.newProjectGenerator`,
 * or the platform's `com.intellij.directoryProjectGenerator`).
 */
abstract class PythonProjectGenerator<T>(private val allowRemoteProjectCreation: Boolean = false) {
  /** Where the dialog shows errors of the settings panel. */
  protected val myErrorCallback: (String?) -> Unit = { if (it != null) standin.host.HostLog.event("wizard error: $it") }

  abstract fun getName(): String
  abstract fun getLogo(): Icon?
  abstract fun getProjectSettings(): T
  open fun getSettingsPanel(baseDir: File?): JComponent? = null
  open fun locationChanged(newLocation: String) {}
  open fun supportsPython3(): Boolean = true
  open fun validate(baseDirPath: String): com.intellij.facet.ui.ValidationResult = com.intellij.facet.ui.ValidationResult.OK
  open fun warningValidation(sdk: com.intellij.openapi.projectRoots.Sdk?): com.intellij.facet.ui.ValidationResult = com.intellij.facet.ui.ValidationResult.OK
  open val newProjectPrefix: String? get() = null
  protected abstract fun configureProject(project: Project, baseDir: VirtualFile, settings: T & Any, module: Module, synchronizer: PyProjectSynchronizer?)

  /** What the dialog does once the project and its module exist: this generator sets them up. */
  fun generateProject(project: Project, baseDir: VirtualFile, settings: T & Any, module: Module) =
    configureProject(project, baseDir, settings, module, null)

  /** Tells the dialog to validate again. */
  protected fun fireStateChanged() {}

  /** The framework is installed by the package manager when asked for; here [then] runs at once. */
  protected fun installFrameworkIfNeeded(project: Project, frameworkName: String, requirement: String, sdk: com.intellij.openapi.projectRoots.Sdk?,
                                         forceInstallFramework: Boolean, then: () -> Unit) = then()

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PythonProjectGenerator<*>> = ExtensionPointName.create("com.jetbrains.python.newProjectGenerator")
  }
}

interface PyFrameworkProjectGenerator<T> {
  fun getFrameworkTitle(): String
  fun isFrameworkInstalled(sdk: com.intellij.openapi.projectRoots.Sdk): Boolean
}
