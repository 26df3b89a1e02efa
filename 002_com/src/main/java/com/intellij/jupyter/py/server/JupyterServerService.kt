/*
 * Declares the service that starts and stops managed Jupyter servers for a given server
 * configuration. Implementations are registered through the extension point in the companion
 * object, and getInstance hands out the first registered one.
 */
package com.intellij.jupyter.py.server

import com.intellij.openapi.extensions.ExtensionPointName
import java.util.concurrent.CompletableFuture
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterManagedServerExecutionServiceProvider
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution

interface JupyterServerService : JupyterManagedServerExecutionServiceProvider {
  /**
   * When settings is omitted, the implementation receives null and must choose its own defaults.
   */
  fun startManagedServer(
    managedServerConfiguration: JupyterManagedServerConfiguration,
    settings: ManagedServerJupyterModuleConnectionSettings? = null,
  ): JupyterServerExecution

  fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): CompletableFuture<*>

  companion object {
    val EP: ExtensionPointName<JupyterServerService> = ExtensionPointName.create("org.jetbrains.plugins.notebooks.jupyterServerService")

    @JvmStatic
    fun getInstance(): JupyterServerService = EP.extensionList.first()
  }
}
