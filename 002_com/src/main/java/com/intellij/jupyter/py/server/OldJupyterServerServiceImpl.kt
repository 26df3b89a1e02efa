/*
 * Keeps at most one live Jupyter server execution per managed server configuration, with the map
 * and a disposed flag behind a synchronized critical section. A start call reuses or reserves the
 * map entry under the lock. It then launches the server from a background task outside the lock,
 * whose callbacks show the tool window and publish and announce start and stop.
 */
package com.intellij.jupyter.py.server

import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParametersSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.isFinished
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import org.jetbrains.plugins.notebooks.jupyter.server.ui.notifyJupyterServerStarted
import org.jetbrains.plugins.notebooks.jupyter.server.ui.notifyJupyterServerTerminated
import com.intellij.notebooks.core.SynchronizedCriticalSection
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

@Service(Service.Level.APP)
class OldJupyterServerServiceImpl : JupyterServerService, Disposable {
  /**
   * Each block passed here runs with CriticalSectionState as its receiver, so all map and flag
   * access goes through this lock.
   */
  private val criticalSection = SynchronizedCriticalSection(CriticalSectionState())

  override fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution? = criticalSection {
    currentExecutions[managedServerConfiguration]
  }

  override fun startManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration, settings: ManagedServerJupyterModuleConnectionSettings?): JupyterServerExecution {
    // Only classic managed-server settings are supported here
    settings as ClassicManagedServerJupyterModuleConnectionSettings?
    val project = managedServerConfiguration.module.project
    // The boolean in the pair tells the caller whether it must launch the process itself.
    val (execution, shouldStartServer) = criticalSection lock@{

      // After dispose, callers get IllegalStateException instead of a new server.
      check(!isDisposed) { "Already disposed" }

      val existingExecution = currentExecutions[managedServerConfiguration]
      // A finished execution is replaced, so a stopped server can start again. An active one is
      // returned as is.
      if (existingExecution != null && !isFinished(existingExecution.state)) {
        return@lock existingExecution to false
      }

      // The entry is stored before the lock is released, so a concurrent call for the same
      // configuration gets false and starts no second server.
      JupyterServerExecutionImpl().let {
        currentExecutions[managedServerConfiguration] = it
        return@lock it to true
      }
    }

    if (shouldStartServer) {
      val module = managedServerConfiguration.module
      // Without explicit settings, the module's stored parameters are used; non-classic ones
      // become null.
      val connectionSettings = settings
                               ?: JupyterConnectionParametersSettings.getInstance(module.project).getConnectionParametersForModule(module) as? ClassicManagedServerJupyterModuleConnectionSettings

      // The final true makes the task cancellable.
      ProgressManager.getInstance().run(object : Task.Backgroundable(project, JupyterBundle.message("Jupyter.managed.server.starting"), true) {
        override fun run(indicator: ProgressIndicator) {
          execution.startServer(
            managedServerConfiguration, connectionSettings, indicator,
            { processHandler ->
              project.getService(JupyterServerToolWindowService::class.java).showToolWindow(execution, processHandler, managedServerConfiguration)
            },
            {
              startManagedServerPublisher(module)?.managedServerStarted(execution, it)
              notifyJupyterServerStarted(project, it)
            },
            {
              startManagedServerPublisher(module)?.managedServerStopped(execution)
              notifyJupyterServerTerminated(project)
            })
        }
      })
    }

    return execution
  }

  /**
   * The entry is removed under the lock but stopped outside it. With no entry, an already
   * completed future is returned.
   */
  override fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): CompletableFuture<*> =
    criticalSection { currentExecutions.remove(managedServerConfiguration) }?.stopServer() ?: CompletableFuture.completedFuture(Unit)

  /**
   * Clears the tracked executions; the flag makes later start calls fail.
   */
  override fun dispose() = criticalSection {
    isDisposed = true
    currentExecutions.clear()
  }

  /**
   * Returns null for a disposed module, since these callbacks may fire long after startup.
   */
  private fun startManagedServerPublisher(module: Module): JupyterServerExecution.Listener? =
    if (module.isDisposed) null else module.project.messageBus.syncPublisher(JupyterServerExecution.Listener.TOPIC)
}
