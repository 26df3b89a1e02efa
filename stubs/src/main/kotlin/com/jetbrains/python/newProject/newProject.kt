// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.newProject

import com.intellij.facet.ui.ValidationResult
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.remote.PyProjectSynchronizer
import java.io.File
import javax.swing.Icon
import javax.swing.JComponent

/** A New Project wizard entry (extension point `com.intellij.directoryProjectGenerator`). */
abstract class PythonProjectGenerator<T>(private val allowRemoteProjectCreation: Boolean = false) {
  /** Where the wizard shows errors of the settings panel. */
  protected val myErrorCallback: (String?) -> Unit = { if (it != null) standin.host.HostLog.event("wizard error: $it") }

  abstract fun getName(): String
  open fun getLogo(): Icon? = null
  open fun locationChanged(newLocation: String) {}
  open fun supportsPython3(): Boolean = true
  open fun getSettingsPanel(baseDir: File): JComponent? = null
  abstract fun getProjectSettings(): T
  abstract fun configureProject(project: Project, baseDir: com.intellij.openapi.vfs.VirtualFile, settings: T & Any, module: Module,
                                synchronizer: PyProjectSynchronizer?)
  open fun validate(baseDirPath: String): ValidationResult = ValidationResult.OK
  open fun warningValidation(sdk: Sdk?): ValidationResult = ValidationResult.OK
  open val newProjectPrefix: String? get() = null

  /** Tells the wizard to validate again. */
  protected fun fireStateChanged() {}

  /** The framework is installed by the package manager when asked for; here [then] runs at once. */
  protected fun installFrameworkIfNeeded(project: Project, frameworkName: String, requirement: String, sdk: Sdk?, forceInstallFramework: Boolean,
                                         then: () -> Unit) = then()
}

interface PyFrameworkProjectGenerator<T> {
  fun getFrameworkTitle(): String
  fun isFrameworkInstalled(sdk: Sdk): Boolean
}
