/*
 * Represents a Jupyter start failure tied to the given Python and notebook package versions, and
 * resolves it by asking the user on the EDT whether to upgrade notebook or install setuptools. The
 * chosen package operation runs on Dispatchers.Default, and only the notebook upgrade reports its
 * outcome to the usage collector.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.notebooks.core.NotebooksCoreBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.Messages
import com.jetbrains.python.packaging.PyPackageInstallUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.notebooks.fus.JupyterFeaturesCollector
import org.jetbrains.plugins.notebooks.fus.JupyterInstallSource
import org.jetbrains.plugins.notebooks.jupyter.connections.exceptions.JupyterResolvableException
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt

class Notebook6PackageException(
  val project: Project,
  val sdk: Sdk,
  private val pythonVersion: String,
  private val notebookPackageVersion: String,
) : JupyterResolvableException() {
  override fun resolve() {
    launchEdt {
      val message = NotebooksCoreBundle.message("old.notebook.version.message", pythonVersion, notebookPackageVersion)
      val title = NotebooksCoreBundle.message("jupyter.package.start.error.title")
      // The array order fixes the choice indexes handled below: 0 upgrades notebook, 1 installs
      // setuptools, 2 is Cancel.
      val options = arrayOf(NotebooksCoreBundle.message("notebook.version.update.notebook.package"), NotebooksCoreBundle.message("notebook.version.install.setuptools"), Messages.getCancelButton())
      // Default index 2 makes Cancel the preselected button.
      val choice = Messages.showDialog(project, message, title, options, 2, Messages.getQuestionIcon())
      when (choice) {
        // withContext suspends the EDT coroutine instead of blocking it while the upgrade runs.
        0 -> withContext(Dispatchers.Default) {
          PyPackageInstallUtils.upgradePackage(project, sdk, "notebook", null)
            .onSuccess {
              JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, true)
            }
            .onFailure {
              JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, false)
            }
        }
        // Unlike the upgrade, this install's result is neither checked nor reported.
        1 -> withContext(Dispatchers.Default) { PyPackageInstallUtils.installPackage(project, sdk, "setuptools", null) }
        else -> {}
      }
    }
  }

  override val shouldNotLogAsFailed: Boolean = true
}
