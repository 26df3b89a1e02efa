// Stand-in for the host (popups of the IDE platform): called members only.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import standin.host.HostLog

/** A balloon: a text, with links that run actions. */
class Balloon(val text: String, val links: Map<String, () -> Unit> = emptyMap()) {
  enum class Position { below, above, atLeft, atRight }

  fun show() { HostLog.event("balloon: $text") }
  fun show(point: RelativePoint, position: Position) = show()
  fun hide() {}
}

class BalloonBuilder {
  fun setHideOnClickOutside(value: Boolean): BalloonBuilder = this
  fun setShowCallout(value: Boolean): BalloonBuilder = this
  fun setHideOnLinkClick(value: Boolean): BalloonBuilder = this
}

interface PopupStep<T> {
  companion object {
    @JvmField
    val FINAL_CHOICE: PopupStep<*>? = null
  }
}

interface ListPopupStep<T> : PopupStep<T> {
  val values: List<T>
  fun getTextFor(value: T): String
  fun onChosen(selectedValue: T?, finalChoice: Boolean): PopupStep<*>?
}

/** A list popup, of an action group or of a step's values; shown, it records its title or items. */
class ListPopup(val title: String?, val group: ActionGroup?, val step: ListPopupStep<Any?>? = null) {
  fun show(point: RelativePoint?) {
    if (step == null) HostLog.event("popup: $title")
    else HostLog.event("popup: ${step.values.joinToString(" | ") { step.getTextFor(it) }}")
  }

  fun showInBestPositionFor(editor: com.intellij.openapi.editor.Editor) = show(null)
}

class JBPopupFactory {
  @Volatile
  var isPopupActive: Boolean = false

  fun createActionGroupPopup(title: String?, group: ActionGroup, context: DataContext, selectionAid: Any?, showDisabled: Boolean): ListPopup =
    ListPopup(title, group)

  @Suppress("UNCHECKED_CAST")
  fun createListPopup(step: ListPopupStep<*>): ListPopup = ListPopup(null, null, step as ListPopupStep<Any?>)

  companion object {
    private val instance = JBPopupFactory()
    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
