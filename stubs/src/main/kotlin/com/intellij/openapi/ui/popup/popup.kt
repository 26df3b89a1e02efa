// Stand-in for the host (popups of the IDE platform): called members only.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import standin.host.HostLog

/** A balloon: a text, with links that run actions. */
class Balloon(val text: String, val links: Map<String, () -> Unit> = emptyMap()) {
  enum class Position { below, above, atLeft, atRight }

  var isShown: Boolean = false
    private set

  fun show() { isShown = true; HostLog.event("balloon: $text") }
  fun show(point: RelativePoint, position: Position) = show()
  fun hide() { isShown = false }
}

class BalloonBuilder {
  fun setHideOnClickOutside(value: Boolean): BalloonBuilder = this
  fun setShowCallout(value: Boolean): BalloonBuilder = this
  fun setHideOnLinkClick(value: Boolean): BalloonBuilder = this
}

class ListPopup(val title: String?, val group: ActionGroup) {
  fun show(point: RelativePoint) = HostLog.event("popup: $title")
}

class JBPopupFactory {
  @Volatile
  var isPopupActive: Boolean = false

  fun createActionGroupPopup(title: String?, group: ActionGroup, context: DataContext, selectionAid: Any?, showDisabled: Boolean): ListPopup =
    ListPopup(title, group)

  companion object {
    private val instance = JBPopupFactory()
    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
