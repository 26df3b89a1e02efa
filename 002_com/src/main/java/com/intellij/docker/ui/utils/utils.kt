/*
 * Stateless helpers for the Docker views; each call works only on its arguments and the platform
 * services it reaches, such as the "Docker" notification group and a name-typed server picker.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.DockerIcons
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.TabbedPaneWrapper
import javax.swing.DefaultListModel
import javax.swing.Icon

fun asNlsSafe(text: String): String = text

fun getContainerIcon(running: Boolean): Icon = if (running) DockerIcons.RunningContainer else DockerIcons.Container

fun dockerNotification(message: String, project: Project? = null, type: NotificationType = NotificationType.INFORMATION) =
  NotificationGroupManager.getInstance().getNotificationGroup("Docker").createNotification(message, type).notify(project)

/**
 * Shows the cause's message when there is a cause, else the throwable's own message, and
 * toString() of the outer throwable if that is null; e.g. a wrapper around IOException("refused")
 * shows "refused".
 */
fun dockerErrorNotification(throwable: Throwable, project: Project?) =
  dockerNotification((throwable.cause ?: throwable).message ?: throwable.toString(), project, NotificationType.ERROR)

/** Asks which of [servers] to use; null when cancelled. The answer is the server's name. */
fun showSelectDockerServerDialog(project: Project, servers: List<RemoteServer<*>>, title: String, command: String, okText: String): RemoteServer<*>? {
  var selected: RemoteServer<*>? = null
  val dialog = object : DialogWrapper(project) {
    override fun takesInput() = true

    override fun doOKAction(answer: String): Boolean {
      // An answer that names no server returns false; with duplicate names, the first server in
      // the list wins.
      selected = servers.firstOrNull { it.name == answer }
      return selected != null
    }
  }
  dialog.setTitle("$title: $command (${servers.joinToString { it.name }}) [$okText]")
  // selected is returned only when showAndGet reports OK, so cancelling gives null even after a
  // match.
  return if (dialog.showAndGet()) selected else null
}

/** Makes the model hold [elements], touching it only when they differ. */
fun <T> DefaultListModel<T>.refreshIfNeeded(elements: Set<T>) {
  // Compares as sets, so order and duplicates are ignored; e.g. a model [a, b, a] and elements {b,
  // a} count as equal and the model stays untouched.
  if ((0 until size()).map { get(it) }.toSet() == elements) return
  clear()
  addAll(elements)
}

fun TabbedPaneWrapper.TabWrapper.withoutBorder() {
  border = null
}
