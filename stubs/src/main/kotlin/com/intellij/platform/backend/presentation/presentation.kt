// Stand-in for the host (IDE platform): called members only.
package com.intellij.platform.backend.presentation

import com.intellij.openapi.editor.markup.TextAttributes
import javax.swing.Icon

/** How a target is shown in a popup. */
data class TargetPresentation(
  val presentableText: String,
  val icon: Icon? = null,
  val containerText: String? = null,
  val locationText: String? = null,
  val locationIcon: Icon? = null,
  val presentableTextAttributes: TextAttributes? = null,
) {
  /**
   * Calls here change and return this builder, while the platform's builder returns a new copy
   * each time.
   */
  class Builder internal constructor(private var value: TargetPresentation) {
    fun icon(icon: Icon?) = apply { value = value.copy(icon = icon) }
    fun containerText(text: String?) = apply { value = value.copy(containerText = text) }
    fun locationText(text: String?, icon: Icon?) = apply { value = value.copy(locationText = text, locationIcon = icon) }
    fun presentableTextAttributes(attributes: TextAttributes?) = apply { value = value.copy(presentableTextAttributes = attributes) }
    fun presentation(): TargetPresentation = value
  }

  companion object {
    @JvmStatic
    fun builder(presentableText: String): Builder = Builder(TargetPresentation(presentableText))
  }
}
