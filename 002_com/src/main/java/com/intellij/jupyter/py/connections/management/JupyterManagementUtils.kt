/*
 * Chooses the command-line arguments for launching a Jupyter server on a Python SDK, based on
 * which of the notebook, jupyterlab and setuptools packages the SDK has. detectDefaultCommand may
 * install notebook in a blocking, cancellable call, then calls itself once with installs disabled
 * to choose again. The install outcome goes to feature usage statistics and information
 * notifications in project notification groups.
 */
package com.intellij.jupyter.py.connections.management

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.python.packaging.PyPackageInstallUtils
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.sdk.PySdkUtil
import org.jetbrains.plugins.notebooks.fus.JupyterFeaturesCollector
import org.jetbrains.plugins.notebooks.fus.JupyterInstallSource
import org.jetbrains.plugins.notebooks.jupyter.server.ui.EVENT_LOG_NOTIFICATION_GROUP
import org.jetbrains.plugins.notebooks.jupyter.server.ui.JUPYTER_NOTIFICATION_GROUP

object JupyterManagementUtils {

  @NlsSafe const val NOTEBOOK_PACKAGE = "notebook"
  const val SETUP_TOOLS_PACKAGE = "setuptools"
  private const val NOTEBOOK_DEFAULT_COMMAND = "notebook --no-browser"
  private const val JUPYTER_LAB_DEFAULT_COMMAND = "jupyterlab --no-browser"

  private const val JUPYTER_LAB_PACKAGE = "jupyterlab"

  val supportedPackages = listOf(JUPYTER_LAB_PACKAGE, NOTEBOOK_PACKAGE)

  /**
   * Without a project, no package lookup happens and notebook is the fallback. With tryInstall
   * false, the method never installs and returns after at most one jupyterlab lookup, which is
   * what stops the recursive call at the end.
   */
  fun detectDefaultCommand(project: Project?, sdk: Sdk, tryInstall: Boolean = true): String {
    if (project == null) return NOTEBOOK_DEFAULT_COMMAND

    val versionOfNotebookPackage = PyPackageInstallUtils.getPackageVersion(project, sdk, NOTEBOOK_PACKAGE)

    if (versionOfNotebookPackage != null && versionOfNotebookPackage.isOrGreaterThan(7)) {
      return NOTEBOOK_DEFAULT_COMMAND
    }
    else if (versionOfNotebookPackage != null && versionOfNotebookPackage.lessThan(7)) {
      val pythonVersion = PySdkUtil.getLanguageLevelForSdk(sdk)
      val hasSetuptoolsPackage = PyPackageInstallUtils.getPackageVersion(project, sdk, SETUP_TOOLS_PACKAGE) != null

      // Notebook below 7 on Python 3.11 or newer without setuptools throws
      // Notebook6PackageException with both versions instead of returning a command.
      if (!hasSetuptoolsPackage && pythonVersion.isAtLeast(LanguageLevel.PYTHON311)) {
        throw Notebook6PackageException(project, sdk, pythonVersion = pythonVersion.toPythonVersion(),
                                        notebookPackageVersion = versionOfNotebookPackage.toCompactString())
      }
      return NOTEBOOK_DEFAULT_COMMAND
    }
    else if (!tryInstall) {
      return if (PyPackageInstallUtils.getPackageVersion(project, sdk, JUPYTER_LAB_PACKAGE) != null) JUPYTER_LAB_DEFAULT_COMMAND
      else NOTEBOOK_DEFAULT_COMMAND
    }

    // With installs allowed, an existing jupyterlab wins, so the install below runs only when both
    // packages are missing.
    val versionOfJupyterLab = PyPackageInstallUtils.getPackageVersion(project, sdk, JUPYTER_LAB_PACKAGE)
    if (versionOfJupyterLab != null) {
      return JUPYTER_LAB_DEFAULT_COMMAND
    }

    // Install the notebook package, then detect again without another install attempt
    runBlockingMaybeCancellable {
      notifyThatNotebooksIsDownloading(project)
      // The Result is recorded as failed or succeeded, and getOrThrow rethrows an install failure,
      // so detection does not run again after it.
      PyPackageInstallUtils.installPackage(project, sdk, NOTEBOOK_PACKAGE)
        .onFailure {
          JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, false)
        }
        .onSuccess {
          JupyterFeaturesCollector.jupyterPackageInstallResult(JupyterInstallSource.RUN_DIALOG, true)
          notifyThatJupyterPackageDownloadIsFinished(project)
        }
        .getOrThrow()
    }

    return detectDefaultCommand(project, sdk, false)
  }

  internal fun notifyThatNotebooksIsDownloading(project: Project) {
    val message = JupyterPyBundle.message("jupyter.server.download.package.started", NOTEBOOK_PACKAGE)
    JUPYTER_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION).notify(project)
    EVENT_LOG_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION).notify(project)
  }

  internal fun notifyThatJupyterPackageDownloadIsFinished(project: Project) {
    val message = JupyterPyBundle.message("jupyter.server.download.package.finished", NOTEBOOK_PACKAGE)
    JUPYTER_NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION).notify(project)
  }
}
