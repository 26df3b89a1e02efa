/*
 * Shows a modal dialog that adds a Jupyter server in one of three ways: start a managed server in
 * a local directory, connect to a discovered local server, or connect by URL. Validation runs on
 * the Swing thread and dispatches on the panel's connection type. For URLs, the network check runs
 * only when OK is pressed, in a cancellable modal task, and its outcome is stored in
 * remoteServerValidation. When OK is accepted, the dialog closes and the chosen action runs in a
 * project-scoped coroutine on the EDT; the URL action reads the result that validation stored.
 */
package com.intellij.jupyter.py.ui.remote

import com.intellij.execution.ExecutionException
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.connections.management.JupyterServerUtils
import com.intellij.jupyter.py.remote.VerifyJupyterUrlError
import com.intellij.jupyter.py.remote.verifyJupyterUrl
import com.intellij.jupyter.py.ui.remote.JupyterAddServerPanel.ConnectionType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.util.Alarm
import com.intellij.util.ExceptionUtil
import com.intellij.util.PathUtil
import com.intellij.util.io.createDirectories
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.management.DiscoveredServer
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchIO
import org.jetbrains.plugins.notebooks.jupyter.server.ManagedServerKind

class AddRemoteJupyterDialog(private val project: Project, module: Module?) : DialogWrapper(project, true) {
  private val panel = JupyterAddServerPanel(project, module)

  init {
    init()
    setTitle(JupyterRemoteBundle.message("Jupyter.remote.add.dialog.title"))
    okButtonText = JupyterRemoteBundle.message("Jupyter.remote.add.dialog.ok.button.text")
  }

  override fun createCenterPanel(): JComponent =
    panel.panel

  /**
   * Validation reads Swing text fields and may start a modal progress task, so it runs on the
   * Swing thread rather than in the background.
   */
  override fun getValidationThreadToUse(): Alarm.ThreadToUse =
    Alarm.ThreadToUse.SWING_THREAD


  /**
   * Outcome of the last URL check. Invalid keeps the trimmed URL it was computed for, so its error
   * is shown only while the field still holds that URL.
   */
  private sealed class RemoteServerValidation {
    data class Valid(val settings: ConfiguredServerJupyterModuleConnectionSettings) : RemoteServerValidation()
    data class Invalid(val trimmedUrl: String, val error: VerifyJupyterUrlError) : RemoteServerValidation()
  }

  /**
   * Written from the modal task's worker thread and read on the EDT, hence volatile.
   */
  @Volatile
  private var remoteServerValidation: RemoteServerValidation? = null

  override fun doValidate(): ValidationInfo? =
    when (panel.connectionType) {
      ConnectionType.MANAGED_LOCAL -> validatePath()
      // A discovered server needs no check here; a missing selection fails later in
      // connectToDiscoveredJupyter.
      ConnectionType.DISCOVERED_LOCAL -> null
      ConnectionType.URL -> validateUrl()
    }

  /**
   * Checks run in order: empty text, an existing path that is not a directory, then a non-absolute
   * path. A path that does not exist yet passes, because startManagedServer creates it. For
   * example, "/tmp/notes.txt" as an existing file fails the directory check, and "work/nb" fails
   * the absolute check.
   */
  private fun validatePath(): ValidationInfo? {
    try {
      if (panel.managedServerPathField.text.isEmpty()) {
        return ValidationInfo(JupyterRemoteBundle.message("Jupyter.remote.verify.managed.empty.path"), panel.managedServerPathField)
      }
      val path = Paths.get(panel.managedServerPathField.text)
      if (Files.exists(path)) {
        if (!Files.isDirectory(path)) {
          return ValidationInfo(JupyterRemoteBundle.message("Jupyter.remote.verify.managed.not.directory"), panel.managedServerPathField)
        }
      }
      if (!path.isAbsolute) {
        return ValidationInfo(JupyterRemoteBundle.message("Jupyter.remote.verify.managed.not.absolute"), panel.managedServerPathField)
      }
    }
    catch (e: InvalidPathException) {
      // Paths.get throws on text the file system cannot parse; that becomes a field error instead
      // of an exception.
      return ValidationInfo(JupyterRemoteBundle.message("Jupyter.remote.verify.managed.wrong.path"), panel.managedServerPathField)
    }
    return null
  }

  private fun validateUrl(): ValidationInfo? {
    val urlTextField = panel.jupyterUrlTextField
    val urlString = urlTextField.text.trim()
    if (urlString.isEmpty()) {
      return ValidationInfo(JupyterRemoteBundle.message("Jupyter.remote.verify.url.empty"), urlTextField)
    }

    // The server is contacted only while the OK action is running. Validation while typing just
    // re-reports the stored result below.
    if (myPerformAction) {
      ProgressManager.getInstance().run(object : Task.Modal(project, JupyterRemoteBundle.message("Jupyter.remote.verify.url.connecting"), true) {
        override fun run(indicator: ProgressIndicator) {
          remoteServerValidation = try {
            // Blocks the task thread until verifyJupyterUrl finishes on the IO dispatcher, while
            // polling the indicator so the user's cancel ends the wait.
            ProgressIndicatorUtils.awaitWithCheckCanceled(
              @Suppress("OPT_IN_USAGE") NotebookDisposable.forProject(project).async(Dispatchers.IO) {
                RemoteServerValidation.Valid(verifyJupyterUrl(urlString))
              }.asCompletableFuture(), indicator
            )
          } catch (err: Throwable) {
            // Every failure becomes an Invalid result. A failure that is neither a verification
            // error nor a cancellation is stored with its own message.
            val verifyJupyterUrlError = ExceptionUtil.findCause(err, VerifyJupyterUrlError::class.java)
            // findCause walks the cause chain, so errors wrapped by the future are still
            // recognised. A verification error wins over a cancellation if both are present.
            val processCanceledError = ExceptionUtil.findCause(err, ProcessCanceledException::class.java)
            if (verifyJupyterUrlError != null) {
              Logger.getInstance(AddRemoteJupyterDialog::class.java).info("Tried to add a remote Jupyter", verifyJupyterUrlError)
              RemoteServerValidation.Invalid(urlString, verifyJupyterUrlError)
            }
            else if (processCanceledError != null) {
              RemoteServerValidation.Invalid(urlString, VerifyJupyterUrlError(JupyterRemoteBundle.message("Jupyter.remote.verify.url.check.cancelled")))
            }
            else {
              Logger.getInstance(AddRemoteJupyterDialog::class.java).warn("Failed to check a remote Jupyter URL", err)
              RemoteServerValidation.Invalid(urlString, VerifyJupyterUrlError(err.localizedMessage ?: err.toString()))
            }
          }
        }
      })
    }

    return remoteServerValidation
      ?.let { it as? RemoteServerValidation.Invalid }
      ?.takeIf { it.trimmedUrl == urlString }
      ?.error
      ?.let { ValidationInfo(it.localizedMessage, urlTextField).also {
        // Outside the OK action the stale error is shown but OK stays enabled, so pressing OK can
        // re-run the check.
        if (!myPerformAction) it.withOKEnabled()
      } }
  }

  override fun doOKAction() {
    @Suppress("OPT_IN_USAGE")
    NotebookDisposable.forProject(project).launch(Dispatchers.EDT + ModalityState.stateForComponent(panel.panel).asContextElement()) {
      super.doOKAction()

      doOkActionImpl()
    }
  }

  private suspend fun doOkActionImpl() {
    when (panel.connectionType) {
      ConnectionType.MANAGED_LOCAL -> {
        startManagedServer()
      }
      ConnectionType.DISCOVERED_LOCAL -> {
        connectToDiscoveredJupyter()
      }
      ConnectionType.URL -> {
        addJupyterConnectionByUrl()
      }
    }
  }

  /**
   * Runs through launchIO. The directory is created when missing, and an IOException becomes an
   * ExecutionException with a localized message.
   */
  private fun startManagedServer() = launchIO {
    val path = Paths.get(panel.managedServerPathField.text)
    try {
      if (!Files.exists(path)) {
        path.createDirectories()
      }
    }
    catch (e: IOException) {
      throw ExecutionException(JupyterRemoteBundle.message("Jupyter.remote.verify.cant.create.path"))
    }

    // The path is normalised and given forward slashes, so "C:\work\..\nb" becomes "C:/nb".
    val workingDirectory = PathUtil.toSystemIndependentName(Paths.get(panel.managedServerPathField.text).normalize().toString())

    // ManagedServerKind.get() picks the settings class; the run-configuration kind is built with a
    // null argument.
    val connectionSettings: ManagedServerJupyterModuleConnectionSettings =
      when (ManagedServerKind.get()) {
        ManagedServerKind.LEGACY -> LegacyManagedServerJupyterModuleConnectionSettings()
        ManagedServerKind.EXTENDED -> ExtendedManagedServerJupyterModuleConnectionSettings()
        ManagedServerKind.RUN_CONF -> RunConfigurationManagedServerJupyterModuleConnectionSettings(
          null
        )
      }

    JupyterServerUtils.startManagedJupyterServer(project, workingDirectory, connectionSettings)
  }

  private suspend fun connectToDiscoveredJupyter() {
    // An empty selection, or an item that is not a DiscoveredServer, throws IllegalStateException
    // through error().
    val selectedParameters = panel.discoveredComboBox.item as? DiscoveredServer ?: error("No discovered server selected")

    // forceAdd = true is passed for every discovered server.
    val connectionSettings = ConfiguredServerJupyterModuleConnectionSettings(selectedParameters.targetUri, selectedParameters.authHandler, forceAdd = true)
    when (val p = selectedParameters.serverPath) {
      is JupyterConnectionParameters.ServerPath.Local -> JupyterServerUtils.addLocalJupyterConnection(project, p.path, connectionSettings)
      // Targeted servers are not connected from this dialog.
      is JupyterConnectionParameters.ServerPath.Targeted -> {}
    }
  }

  private suspend fun addJupyterConnectionByUrl() {
    // Uses the settings stored by the URL check that ran during OK validation; the cast expects
    // that result to be Valid.
    val validation = remoteServerValidation as RemoteServerValidation.Valid
    JupyterServerUtils.addJupyterConnection(project, validation.settings)
  }
}
