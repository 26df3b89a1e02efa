/*
 * Shows following notifications in the "Code With Me" group: a request to follow another user,
 * which is accepted through the notification's link, and a notice that following has moved from
 * one leader to another.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  private const val GROUP = "Code With Me"

  /** A forced request is followed at once; otherwise the user accepts it through the notification's link. */
  fun askForFollowOtherUser(project: Project, leader: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    if (force) {
      onAccept()
      return
    }
    Notification(GROUP, "${leader.name} asks you to follow", "<a href=\"follow\">Follow</a>", NotificationType.INFORMATION)
      .setListener { notification, _ ->
        notification.expire()
        // The notification expires before the follow starts, which removes it from view.
        onAccept()
      }
      .notify(project)
  }

  fun showFollowingRetargetNotification(project: Project, oldLeader: RdUserModel, newLeader: RdUserModel) {
    // The title names the new leader; the content says the old leader now follows them.
    Notification(GROUP, "Now following ${newLeader.name}", "${oldLeader.name} follows ${newLeader.name}", NotificationType.INFORMATION)
      .notify(project)
  }
}
