// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import javax.swing.Icon

/**
 * Title and icon are ignored here, while the platform's step keeps them for its popup.
 */
open class BaseListPopupStep<T>(title: String?, override val values: List<T>, icon: Icon? = null) : ListPopupStep<T> {
  override fun getTextFor(value: T): String = value.toString()
  override fun onChosen(selectedValue: T?, finalChoice: Boolean): PopupStep<*>? = FINAL_CHOICE

  companion object {
    @JvmField
    val FINAL_CHOICE: PopupStep<*>? = PopupStep.FINAL_CHOICE
  }
}
