/*
 * Builds a tool-window tab that shows a managed Jupyter server's console output, with toolbar
 * actions to start and stop it. The public function attaches a console to the process handler and
 * wraps it in a runner layout with a left toolbar. It then swaps out any tab with the same title,
 * inserts the new tab first and posts a notification that the server is starting. The private
 * helper picks a process name and hands the tab, that name and the handler to the shared close
 * listener.
 */
package com.intellij.jupyter.py.server.ui

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.jupyter.py.server.actions.JupyterStartServerExecutionAction
import com.intellij.jupyter.py.server.actions.JupyterStopServerExecutionAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.module.Module
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.isMultipleModuleProject
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterNotebookProcessHandler
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import org.jetbrains.plugins.notebooks.jupyter.server.ui.JUPYTER_NOTIFICATION_GROUP
import org.jetbrains.plugins.notebooks.jupyter.server.ui.getOrCreateJupyterToolWindow
import org.jetbrains.plugins.notebooks.jupyter.server.ui.attachJupyterServerContentCloseListener as attachServerContentCloseListener

/**
 * Serves both as the runner layout id and as the content id of the log panel inside it.
 */
private const val RUNNER_ID = "JupyterServerRunner"

private const val JUPYTER_SERVER_LOG_HELP_ID = "tool_window.jupyter_server_log"

fun showJupyterServerManagementToolWindow(execution: JupyterServerExecution,
                                          handler: JupyterNotebookProcessHandler,
                                          managedServerConfiguration: JupyterManagedServerConfiguration) {
  val module = managedServerConfiguration.module
  val project = module.project
  val serverContentTitle = JupyterBundle.message("Jupyter.toolwindow.server.title", managedServerConfiguration.displayName)
  val logContentTitle = JupyterBundle.message("Jupyter.toolwindow.server.log.title")
  val toolWindow = getOrCreateJupyterToolWindow(project)
  val console = ConsoleViewImpl(project, GlobalSearchScope.allScope(project), true, true)
  console.helpId = JUPYTER_SERVER_LOG_HELP_ID
  // Attaching the console to the handler routes the server process output into this log view.
  console.attachToProcess(handler)
  val ui = RunnerLayoutUi.Factory.getInstance(project).create(RUNNER_ID, serverContentTitle, serverContentTitle, project)
  val consoleContent = ui.createContent(RUNNER_ID, console.component, logContentTitle, null, console.preferredFocusableComponent)
  // The log panel cannot be closed on its own inside the layout; only the outer tab exists for the
  // user.
  consoleContent.isCloseable = false
  ui.addContent(consoleContent)
  // The start action is built from the configuration, while the stop action is tied to this
  // particular execution.
  ui.options.setLeftToolbar(DefaultActionGroup(JupyterStartServerExecutionAction(managedServerConfiguration),
                                               JupyterStopServerExecutionAction(execution)), "toolbar")
  val manager = toolWindow.contentManager
  // The lookup is by title, which includes the configuration's display name, so starting the same
  // configuration again replaces its earlier tab instead of adding a duplicate.
  manager.findContent(serverContentTitle)?.apply {
    manager.removeContent(this, true)
  }
  val newContent = ContentFactory.getInstance().createContent(ui.component, serverContentTitle, true)
  newContent.isCloseable = false
  // Index 0 places the newest server tab first in the tool window.
  manager.addContent(newContent, 0)
  attachJupyterServerContentCloseListener(newContent, module, handler)
  JUPYTER_NOTIFICATION_GROUP.createNotification(JupyterBundle.message("jupyter.server.starting.notification"), NotificationType.INFORMATION).notify(project)
}

private fun attachJupyterServerContentCloseListener(content: Content, module: Module, handler: KillableProcessHandler) {
  val project = module.project
  // With more than one module, the module name is included so server processes from different
  // modules get distinct names.
  val threadName = if (project.isMultipleModuleProject()) {
    JupyterBundle.message("Jupyter.notebook.server.process.for.module.name", module.name)
  }
  else {
    JupyterBundle.message("Jupyter.notebook.server.process.name")
  }
  content.attachServerContentCloseListener(project, threadName, handler)
}
