package com.intellij.cwm.plugin.common

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.platform.frontend.split.FrontendProcessInfo

/** Messages shared by both sides. No bundle file ships, so a message is its key with its arguments. */
object CodeWithMeCommonBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = listOf(key, *params).joinToString(" ")
}

object CodeWithMeAvailabilityService {
  /** Sessions are hosted by a full IDE, not by a thin client. */
  val isAvailable: Boolean get() = !FrontendProcessInfo.isGuest && !FrontendProcessInfo.isController()
}

object CommonNotifications {
  enum class DisplayId(val value: String) { ACCEPT_DECLINE("cwm.accept.decline") }

  fun createNotification(displayId: String, title: String, content: String): Notification =
    Notification(displayId, title, content, NotificationType.INFORMATION)
}
