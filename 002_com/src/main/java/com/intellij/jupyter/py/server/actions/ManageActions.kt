package com.intellij.jupyter.py.server.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.connections.JupyterManagedServerConfiguration
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerStopped

import javax.swing.Icon

internal val startServerIcon: Icon = AllIcons.Actions.Execute
internal val stopServerIcon: Icon = AllIcons.Actions.Suspend


/**
 * False when the configuration has no current execution.
 */
internal fun isJupyterServerStarted(managedServerConfiguration: JupyterManagedServerConfiguration): Boolean {
  val currentExecution = JupyterManagedServerExecutionServiceProvider.getInstance().getCurrentExecution(managedServerConfiguration)
  return currentExecution?.getState()?.isStarted() ?: false
}

/**
 * Only the started state counts as running; starting, stopped and finished all read false. The
 * when has no else branch, so a new state type breaks compilation here until it is handled.
 */
internal fun JupyterServerState.isStarted(): Boolean {
  return when(this) {
    JupyterServerFinished -> false
    is JupyterServerStarted -> true
    JupyterServerStarting -> false
    JupyterServerStopped -> false
  }
}
