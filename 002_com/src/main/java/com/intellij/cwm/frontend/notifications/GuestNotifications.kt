/*
 * Shows the guest an information notification from the "Code With Me" group, in the given project,
 * saying that the followed user asked them to stop following.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) {
    NotificationGroupManager.getInstance().getNotificationGroup("Code With Me")
      .createNotification("Following stopped", "The user you followed asked you to stop following", NotificationType.INFORMATION)
      .notify(project)
  }
}
