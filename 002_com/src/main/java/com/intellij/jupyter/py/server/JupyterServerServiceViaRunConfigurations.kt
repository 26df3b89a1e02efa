package com.intellij.jupyter.py.server

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import java.util.concurrent.CompletableFuture
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution

/**
 * Managed servers of the RUN_CONF kind. The Jupyter server run configuration type is not in this
 * build, so a server of this kind runs as a classic managed one, with the module's interpreter.
 */
@Service(Service.Level.APP)
class JupyterServerServiceViaRunConfigurations : JupyterServerService {
  private val classic: OldJupyterServerServiceImpl
    get() = ApplicationManager.getApplication().getService(OldJupyterServerServiceImpl::class.java)

  override fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution? =
    classic.getCurrentExecution(managedServerConfiguration)

  override fun startManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration,
                                  settings: ManagedServerJupyterModuleConnectionSettings?): JupyterServerExecution =
    classic.startManagedServer(managedServerConfiguration, null)

  override fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): CompletableFuture<*> =
    classic.stopManagedServer(managedServerConfiguration)
}
