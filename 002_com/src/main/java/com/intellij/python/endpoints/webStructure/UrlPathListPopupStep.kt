/*
 * Untitled list popup of URL paths, each shown with a leading slash; picking one passes that
 * string to onClick and closes the popup.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.microservices.url.UrlPath
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.python.endpoints.toStringWithLeadingSlash
import javax.swing.Icon

internal class UrlPathListPopupStep(
  val icon: Icon?,
  val paths: Collection<UrlPath>,
  val onClick: (String) -> Unit,
) : BaseListPopupStep<String>(null, paths.map { it.toStringWithLeadingSlash() }, icon) {
  override fun onChosen(selectedValue: String?, finalChoice: Boolean): PopupStep<*>? {
    // A null selection is ignored, but the popup still closes.
    selectedValue?.let { onClick(it) }
    return FINAL_CHOICE
  }
}
