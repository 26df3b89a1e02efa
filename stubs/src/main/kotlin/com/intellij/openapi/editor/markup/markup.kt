// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

abstract class GutterIconRenderer {
  enum class Alignment { LEFT, RIGHT, CENTER }
}

/** How a text is shown: its colours and font style. */
class TextAttributes(
  var foregroundColor: Color? = null, var backgroundColor: Color? = null, var effectColor: Color? = null,
  var effectType: Any? = null, var fontType: Int = Font.PLAIN,
) {
  fun copyFrom(other: TextAttributes) {
    foregroundColor = other.foregroundColor
    backgroundColor = other.backgroundColor
    effectColor = other.effectColor
    effectType = other.effectType
    fontType = other.fontType
  }
}
