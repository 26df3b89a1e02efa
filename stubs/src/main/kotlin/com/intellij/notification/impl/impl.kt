// Stand-in for the host (IDE platform): called members only.
package com.intellij.notification.impl

import com.intellij.notification.Notification
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import com.intellij.ui.BalloonLayoutData

object NotificationsManagerImpl {
  /** A balloon showing [notification] in [frame], hidden when [parent] is disposed. */
  @JvmStatic
  fun createBalloon(frame: IdeFrame, notification: Notification, showCallout: Boolean, hideOnClickOutside: Boolean,
                    layoutData: BalloonLayoutData, parent: Disposable): Balloon =
    Balloon(listOf(notification.title, notification.content).filter { it.isNotEmpty() }.joinToString(": ")).also { balloon ->
      Disposer.register(parent, object : Disposable { override fun dispose() = balloon.hide() })
    }
}
