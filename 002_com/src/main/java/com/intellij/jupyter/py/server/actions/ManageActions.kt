/*
 * Holds the icons and the state check shared by the start and stop actions. isJupyterServerStarted
 * asks the execution service provider for the configuration's current execution and reduces its
 * state through isStarted. The actions then enable or disable themselves from that result.
 */
package com.intellij.jupyter.py.server.actions

import com.intellij.icons.AllIcons
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.server.JupyterManagedServerExecutionServiceProvider
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerFinished
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStarted
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStarting
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerState
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStopped

import javax.swing.Icon

internal val startServerIcon: Icon = AllIcons.Actions.Execute
internal val stopServerIcon: Icon = AllIcons.Actions.Suspend


/**
 * Returns false when the provider has no current execution for the configuration, so a server that
 * was never launched counts as not started.
 */
internal fun isJupyterServerStarted(managedServerConfiguration: JupyterManagedServerConfiguration): Boolean {
  val currentExecution = JupyterManagedServerExecutionServiceProvider.getInstance().getCurrentExecution(managedServerConfiguration)
  return currentExecution?.state?.isStarted() ?: false
}

internal fun JupyterServerState.isStarted(): Boolean {
  // The when has no else branch, so a new JupyterServerState subtype will not compile until it is
  // handled here. Only JupyterServerStarted maps to true.
  return when(this) {
    JupyterServerFinished -> false
    is JupyterServerStarted -> true
    JupyterServerStarting -> false
    JupyterServerStopped -> false
  }
}
