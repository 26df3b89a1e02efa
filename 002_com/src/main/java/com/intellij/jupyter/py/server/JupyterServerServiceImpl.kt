/*
 * Routes each Jupyter managed-server request (look up the current execution, start, stop) to one
 * of two application services, picked from ManagedServerKind.get() on every call. The class holds
 * no state; each method forwards its arguments unchanged and returns the delegate's result. Legacy
 * and extended kinds share one implementation, while RUN_CONF uses the run-configuration one.
 */
package com.intellij.jupyter.py.server

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ManagedServerJupyterModuleConnectionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.ManagedServerKind
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import java.util.concurrent.CompletableFuture

class JupyterServerServiceImpl : JupyterServerService, Disposable {
  /**
   * Nothing to release, since no state is held here.
   */
  override fun dispose() {}

  override fun getCurrentExecution(managedServerConfiguration: JupyterManagedServerConfiguration): JupyterServerExecution? =
    delegate().getCurrentExecution(managedServerConfiguration)

  override fun startManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration,
                                  settings: ManagedServerJupyterModuleConnectionSettings?): JupyterServerExecution =
    delegate().startManagedServer(managedServerConfiguration, settings)

  override fun stopManagedServer(managedServerConfiguration: JupyterManagedServerConfiguration): CompletableFuture<*> =
    delegate().stopManagedServer(managedServerConfiguration)

  /**
   * The target is resolved per call, so a start and a later stop can reach different services if
   * the kind changes in between.
   */
  private fun delegate(): JupyterServerService =
    when (ManagedServerKind.get()) {
      // A missing service raises a RuntimeException naming the class, its classloader and the
      // current client id.
      ManagedServerKind.LEGACY, ManagedServerKind.EXTENDED -> ApplicationManager.getApplication()
        .getService(OldJupyterServerServiceImpl::class.java)
        ?: throw RuntimeException("Cannot find service ${OldJupyterServerServiceImpl::class.java.name} (classloader=${OldJupyterServerServiceImpl::class.java.classLoader}, client=${ClientId.currentOrNull})")
      ManagedServerKind.RUN_CONF -> ApplicationManager.getApplication()
        .getService(JupyterServerServiceViaRunConfigurations::class.java)
        ?: throw RuntimeException("Cannot find service ${JupyterServerServiceViaRunConfigurations::class.java.name} (classloader=${JupyterServerServiceViaRunConfigurations::class.java.classLoader}, client=${ClientId.currentOrNull})")
    }
}
