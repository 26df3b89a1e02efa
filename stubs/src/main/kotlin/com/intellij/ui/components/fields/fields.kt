// Stand-in for the host (IDE platform, Swing components): called members only.
package com.intellij.ui.components.fields

import com.intellij.openapi.options.ConfigurationException

/** A text field for a whole number between [minValue] and [maxValue]. */
open class IntegerField : javax.swing.JTextField() {
  var minValue: Int = Int.MIN_VALUE
  var maxValue: Int = Int.MAX_VALUE

  /** The number typed, or [minValue] when the text is none. */
  var value: Int
    get() = text.trim().toIntOrNull() ?: minValue
    set(v) { text = v.toString() }

  @Throws(ConfigurationException::class)
  fun validateContent() {
    val v = text.trim().toIntOrNull() ?: throw ConfigurationException("Value should be a number", "Invalid value")
    if (v < minValue || v > maxValue) throw ConfigurationException("Value should be between $minValue and $maxValue", "Invalid value")
  }
}
