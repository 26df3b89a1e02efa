// Stand-in for the host (Python plug-in, the new-project dialog): called members only.
package com.jetbrains.python.newProject

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.remote.PyProjectSynchronizer
import com.jetbrains.python.sdk.pythonSdk
import java.io.File
import javax.swing.Icon
import javax.swing.JComponent

/**
 * A kind of Python project in the new-project dialog (`com.jetbrains.python.newProjectGenerator`,
 * or the platform's `com.intellij.directoryProjectGenerator`).
 */
abstract class PythonProjectGenerator<T>(allowRemoteProjectCreation: Boolean = false) : com.intellij.platform.DirectoryProjectGenerator<T> {
  /** [selectionMode]: the mode the interpreter picker opens in. */
  constructor(allowRemoteProjectCreation: Boolean, selectionMode: com.jetbrains.python.sdk.add.v2.PythonInterpreterSelectionMode) : this(allowRemoteProjectCreation)

  /** Where the dialog shows errors of the settings panel. */
  protected val myErrorCallback: (String?) -> Unit = { if (it != null) standin.host.HostLog.event("wizard error: $it") }

  /** The plain Python settings: this machine's interpreter, a welcome script when the generator offers one. */
  @Suppress("UNCHECKED_CAST")
  open fun getProjectSettings(): T = PyNewProjectSettings().also { it.welcomeScript = supportsWelcomeScript() } as T
  open fun supportsWelcomeScript(): Boolean = false
  /** Rows the generator adds to the dialog's main part. */
  open val mainPartUiCustomizer: MainPartUiCustomizer? get() = null
  open fun afterProjectGenerated(project: Project) {}
  open fun getSettingsPanel(baseDir: File?): JComponent? = null
  open fun locationChanged(newLocation: String) {}
  open fun supportsPython3(): Boolean = true
  open fun validate(baseDirPath: String): com.intellij.facet.ui.ValidationResult = com.intellij.facet.ui.ValidationResult.OK
  open fun warningValidation(sdk: com.intellij.openapi.projectRoots.Sdk?): com.intellij.facet.ui.ValidationResult = com.intellij.facet.ui.ValidationResult.OK
  open val newProjectPrefix: String? get() = null
  /** The dialog has set the module's interpreter by now; generators add their files. */
  protected open fun configureProject(project: Project, baseDir: VirtualFile, settings: T & Any, module: Module, synchronizer: PyProjectSynchronizer?) {}

  /** What the dialog does once the project and its module exist: this generator sets them up. */
  fun generateProject(project: Project, baseDir: VirtualFile, settings: T & Any, module: Module) {
    // The interpreter the dialog picked: the project's.
    (settings as? PyNewProjectSettings)?.let { if (it.sdk == null) it.sdk = project.pythonSdk }
    configureProject(project, baseDir, settings, module, null)
    afterProjectGenerated(project)
  }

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

/** What the new-project dialog hands a Python generator: the interpreter, and whether to write a welcome script. */
open class PyNewProjectSettings {
  var sdk: com.intellij.openapi.projectRoots.Sdk? = null
  var welcomeScript: Boolean = false
  fun createWelcomeScript(): Boolean = welcomeScript
}

/** Rows a generator adds under the dialog's check boxes. */
interface MainPartUiCustomizer {
  fun checkBoxSection(row: com.intellij.ui.dsl.builder.Row) {}
  fun underCheckBoxSection(panel: com.intellij.ui.dsl.builder.Panel) {}
}

/** The package manager installs frameworks in the background; the stand-in has none and tells the host log. */
object FrameworkInstaller {
  @JvmStatic
  fun installFrameworksInBackground(project: Project, sdk: com.intellij.openapi.projectRoots.Sdk?, vararg packages: String) =
    standin.host.HostLog.event("install in background (${sdk?.name ?: "no interpreter"}): ${packages.joinToString(" ")}")
}
