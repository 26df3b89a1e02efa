// Stand-in for the host (IDE platform): called members only.
package com.intellij.notification

import com.intellij.openapi.project.Project
import standin.host.HostLog

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  /**
   * The action and the listener are dropped here, unlike the platform, which attaches them to the
   * notification.
   */
  fun addAction(action: com.intellij.openapi.actionSystem.AnAction): Notification = this
  fun hideBalloon() {}

  fun setListener(listener: NotificationListener): Notification = this
  fun setImportant(important: Boolean): Notification = this
  fun expire() {}

  /**
   * Here this only logs the group, type and text, unlike the platform, which shows the
   * notification in the IDE.
   */
  fun notify(project: Project?) {
    HostLog.event("notification [$groupId] $type: ${listOf(title, content).filter { it.isNotEmpty() }.joinToString(": ")}")
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
  fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
  fun getNotificationGroup(groupId: String): NotificationGroup = NotificationGroup(groupId)

  companion object {
    private val instance = NotificationGroupManager()
    @JvmStatic
    fun getInstance(): NotificationGroupManager = instance
  }
}

fun interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: javax.swing.event.HyperlinkEvent)

  abstract class Adapter : NotificationListener {
    override fun hyperlinkUpdate(notification: Notification, event: javax.swing.event.HyperlinkEvent) {
      if (event.eventType == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(notification, event)
    }

    protected abstract fun hyperlinkActivated(notification: Notification, e: javax.swing.event.HyperlinkEvent)
  }
}
