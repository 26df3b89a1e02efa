// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.RelativePoint
import standin.host.HostLog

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

/** A list popup; shown, it records its items; [choose] picks one as a click would. */
class ListPopup internal constructor(val step: ListPopupStep<Any?>) {
  fun show(point: RelativePoint?) {
    HostLog.event("popup: ${step.values.joinToString(" | ") { step.getTextFor(it) }}")
  }

  fun showInBestPositionFor(editor: com.intellij.openapi.editor.Editor) = show(null)

  fun choose(index: Int) {
    step.onChosen(step.values[index], true)
  }
}

class JBPopupFactory private constructor() {
  @Suppress("UNCHECKED_CAST")
  fun createListPopup(step: ListPopupStep<*>): ListPopup = ListPopup(step as ListPopupStep<Any?>).also { lastPopup = it }

  /** The popup created last (the one a person would see). */
  @Volatile
  var lastPopup: ListPopup? = null
    private set

  companion object {
    private val instance = JBPopupFactory()
    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
