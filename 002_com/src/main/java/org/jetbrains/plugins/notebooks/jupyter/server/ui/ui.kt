// Stand-in for the host (Jupyter plug-in, server tool window and notifications): called members only.
package org.jetbrains.plugins.notebooks.jupyter.server.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration

/**
 * A getter, not a stored value: the group registered under the id "Jupyter" is looked up again on
 * each read, and the three notify functions below all post through it.
 */
val JUPYTER_NOTIFICATION_GROUP: NotificationGroup get() = NotificationGroupManager.getInstance().getNotificationGroup("Jupyter")
/**
 * Looked up again on each read, like the group above, by the id "Event Log".
 */
val EVENT_LOG_NOTIFICATION_GROUP: NotificationGroup get() = NotificationGroupManager.getInstance().getNotificationGroup("Event Log")

/**
 * Shows an INFORMATION balloon in the project; its text is the bundle message filled with the
 * configuration's display name.
 */
fun notifyJupyterServerRunning(project: Project, configuration: JupyterManagedServerConfiguration) =
  JUPYTER_NOTIFICATION_GROUP.createNotification(JupyterBundle.message("jupyter.server.running.notification", configuration.displayName),
                                                NotificationType.INFORMATION).notify(project)

/**
 * The bundle message gets the server's address as its argument: the URI of the location in the
 * connection parameters.
 */
fun notifyJupyterServerStarted(project: Project, connectionParameters: JupyterConnectionParameters) =
  JUPYTER_NOTIFICATION_GROUP.createNotification(JupyterBundle.message("jupyter.server.started.notification", connectionParameters.location.uri),
                                                NotificationType.INFORMATION).notify(project)

/**
 * Same pattern, with a message that takes no argument.
 */
fun notifyJupyterServerTerminated(project: Project) =
  JUPYTER_NOTIFICATION_GROUP.createNotification(JupyterBundle.message("jupyter.server.terminated.notification"), NotificationType.INFORMATION).notify(project)

/**
 * Returns the window with the id "Jupyter" if one is registered, else registers it, so unlike
 * getJupyterToolWindow the result is never null; the Variables tool window selector relies on
 * this.
 */
fun getOrCreateJupyterToolWindow(project: Project): ToolWindow =
  ToolWindowManager.getInstance(project).let { it.getToolWindow("Jupyter") ?: it.registerToolWindow(RegisterToolWindowTask("Jupyter")) }

/** Closing the server's tab stops its process. */
fun Content.attachJupyterServerContentCloseListener(project: Project, threadName: String, handler: ProcessHandler) =
  addCloseListener { Thread({ handler.destroyProcess() }, threadName).start() }

/** The Jupyter tool window, once registered. */
fun getJupyterToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow("Jupyter")
