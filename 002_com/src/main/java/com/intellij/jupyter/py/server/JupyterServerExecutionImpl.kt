/*
 * Starts a managed Jupyter server process and tracks its lifecycle. startServer resolves a Python
 * SDK, picks a target environment request and builds the start command line. It wraps that command
 * line in a process handler whose callbacks publish connection parameters, failures or
 * termination, then starts the handler later on the UI thread. Every assignment to state
 * synchronously notifies the registered listeners, and connectionFuture is the single result that
 * waiters block on. stopServer cancels that future and destroys the process on the IO dispatcher.
 */
package com.intellij.jupyter.py.server

import com.google.common.util.concurrent.SettableFuture
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.target.FullPathOnTarget
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.jupyter.py.connections.management.createJupyterStartCommandLine
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.sdk.PythonSdkUtil
import java.nio.file.Path
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterNotebookProcessHandler
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import org.jetbrains.plugins.notebooks.jupyter.connections.exceptions.JupyterManagedServerExited
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerFinished
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStarted
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStarting
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerState
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStateListener
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStopped
import org.jetbrains.plugins.notebooks.jupyter.server.jupyterServerPresentableName

class JupyterServerExecutionImpl : JupyterServerExecution {
    /**
     * Assigned only after the handler is built without error; while it is null, stopServer has no
     * process to destroy and returns an already completed future.
     */
    private var managedConnectionHandler: JupyterNotebookProcessHandler? = null

  /**
   * Completed once: Guava's SettableFuture ignores any set, setException or cancel after the first
   * completion, so a later termination cannot replace parameters that were already published.
   */
  private val _connectionFuture: SettableFuture<JupyterConnectionParameters> = SettableFuture.create()
  val connectionFuture: Future<JupyterConnectionParameters>
    get() = _connectionFuture

  /**
   * Volatile because process callbacks assign the state on threads other than the caller of
   * startServer.
   */
  @Volatile
  override var state: JupyterServerState = JupyterServerStopped
    /**
     * Listeners run on the assigning thread, and they run on every assignment, even when the new
     * value equals the old one.
     */
    internal set(value) {
      field = value
      notifyStateListeners(value)
    }

  /**
   * The state is set before the future, so listeners see Started before any thread blocked on
   * connectionFuture wakes up.
   */
  private fun setJupyterServerStartedState(connectionParameters: JupyterConnectionParameters) {
    state = JupyterServerStarted(connectionParameters)
    _connectionFuture.set(connectionParameters)
  }

  private fun setRetrieveConnectionParametersException(e: Exception) {
    _connectionFuture.setException(e)
  }

  /**
   * Serves two paths: a startup exception, which passes e and no handler, and process termination,
   * which passes a handler and no e.
   */
  private fun setJupyterServerFinishedState(e: Exception? = null, handler: JupyterNotebookProcessHandler? = null) {
    state = JupyterServerFinished
    _connectionFuture.setException(
      if (e != null) JupyterManagedServerExited(process = handler, exception = e) else JupyterManagedServerExited(process = handler)
    )
  }

  /**
   * Copy-on-write lets listeners be added from any thread while a notification is iterating; a
   * listener added during a notification misses that notification.
   */
  private var stateListeners: MutableList<JupyterServerStateListener> = CopyOnWriteArrayList()

  override fun addStateListener(listener: JupyterServerStateListener) {
    stateListeners.add(listener)
  }

  private fun notifyStateListeners(newState: JupyterServerState) {
    stateListeners.forEach { it.stateChanged(newState) }
  }

  /**
   * Returns as soon as start is scheduled. Errors before the handler exists are not thrown; they
   * become the Finished state and an exceptional connectionFuture. onServerInit runs before the
   * state becomes Started.
   */
  fun startServer(
    managedServerConfiguration: JupyterManagedServerConfiguration,
    settings: ClassicManagedServerJupyterModuleConnectionSettings?,
    startupProgressIndicator: ProgressIndicator,
    onBeforeStartNotify: (JupyterNotebookProcessHandler) -> Unit,
    onServerInit: (JupyterConnectionParameters) -> Unit,
    onServerTerminated: () -> Unit
  ) {
    val processHandler = try {
      val project = managedServerConfiguration.module.project

      // An SDK named in the settings takes precedence over the module and project SDKs
      val pythonSdk = when (settings) {
        // Null and legacy settings name no SDK, so the module SDK is used, then the project SDK.
        null, is LegacyManagedServerJupyterModuleConnectionSettings -> null
        is ExtendedManagedServerJupyterModuleConnectionSettings -> {
          // An empty name means no explicit choice. A non-empty name that matches no SDK throws
          // here, and the catch below turns that into the Finished state.
          settings.sdkName.takeIf { it.isNotEmpty() }?.let { sdkName ->
            PythonSdkUtil.findSdkByKey(sdkName) ?: error("Invalid Python SDK ${settings.sdkName}")
          }
        }
      } ?: managedServerConfiguration.module.pythonSdk ?: project.pythonSdk
      // With no SDK anywhere, the server runs on the local machine.
      val targetRequest = if (pythonSdk != null) {
        PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(pythonSdk, project).targetEnvironmentRequest
      }
      else {
        LocalTargetEnvironmentRequest()
      }
        val (targetEnvironment, targetedCommandLine) = createJupyterStartCommandLine(targetRequest, startupProgressIndicator, managedServerConfiguration, settings, pythonSdk, project)
      // Starting is published only once the command line has been built, so a failure in that step
      // goes straight from Stopped to Finished.
      state = JupyterServerStarting

      JupyterNotebookProcessHandler(
        targetEnvironment, targetedCommandLine, startupProgressIndicator,
        serverInitialization = {
          val location = this.location ?: run {
            // The future fails, but the state stays Starting until the process terminates.
            setRetrieveConnectionParametersException(IllegalStateException("Managed Jupyter Server url must not be null"))
            return@JupyterNotebookProcessHandler
          }
          val pathToJupyter = serverPath?.let {
            // A non-null configuration marks a non-local target, so the reported path is a path on
            // that target; otherwise it is a local file path.
            val serverEnvCfg = targetEnvironment.request.configuration
            if (serverEnvCfg != null) JupyterConnectionParameters.ServerPath.Targeted(
              serverEnvCfg,
              FullPathOnTarget(it)
            )
            else
              JupyterConnectionParameters.ServerPath.Local(Path.of(it))
          }
          val ownership = JupyterConnectionParameters.Ownership.StartedManaged(targetEnvironment, targetEnvironment.jupyterServerPresentableName(location))
            val connectionParameters = JupyterConnectionParameters(location, useOnlyServerApi = true, ownership, JupyterNotebookAuthHandler(token), pathToJupyter, sdk = pythonSdk)
          onServerInit(connectionParameters)
          setJupyterServerStartedState(connectionParameters)
        },
        onServerProcessTermination = { handler, _ ->
          setJupyterServerFinishedState(handler = handler)
          onServerTerminated()
        },
        onServerException = { exception, _ ->
          setRetrieveConnectionParametersException(exception)
        }
      )
    } catch (e: Exception) {
      // The new handler is neither stored nor attached, so managedConnectionHandler keeps its
      // previous value.
      setJupyterServerFinishedState(e)
      return
    }

    managedConnectionHandler = processHandler
    ProcessTerminatedListener.attach(processHandler, managedServerConfiguration.module.project)

    // Deferring startNotify lets onBeforeStartNotify attach listeners to the handler before
    // process events start flowing.
    ApplicationManager.getApplication()
      .invokeLater {
        onBeforeStartNotify(processHandler)
        processHandler.startNotify()
      }
  }

  override fun stopServer(): CompletableFuture<*> {
    // Passing false means no interrupt is requested; if the future has already completed, this
    // call has no effect.
    _connectionFuture.cancel(false)
    return managedConnectionHandler?.let {
        // destroyProcess runs in the application-wide scope on the IO dispatcher, and the returned
        // future completes when that coroutine finishes.
        NotebookDisposable.forApp.launch(Dispatchers.IO) {
            it.destroyProcess()
        }.asCompletableFuture()
    }
      ?: CompletableFuture.completedFuture(null)
  }
}
