/*
 * Project-level service that opens a managed Jupyter server's tab by handing the execution, its
 * process handler and the server configuration to showJupyterServerManagementToolWindow.
 */
package com.intellij.jupyter.py.server

import com.intellij.jupyter.py.server.ui.showJupyterServerManagementToolWindow
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterNotebookProcessHandler
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution

/** Shows a managed server's tab (its log and start/stop toolbar) in the project's Jupyter tool window. */
@Service(Service.Level.PROJECT)
class JupyterServerToolWindowService(private val project: Project) {
  /**
   * Returns whatever the tool window helper returns and adds no checks of its own.
   */
  fun showToolWindow(execution: JupyterServerExecution,
                     processHandler: JupyterNotebookProcessHandler,
                     managedServerConfiguration: JupyterManagedServerConfiguration) =
    showJupyterServerManagementToolWindow(execution, processHandler, managedServerConfiguration)
}
