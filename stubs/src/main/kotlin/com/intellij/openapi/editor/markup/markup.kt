// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.markup

abstract class GutterIconRenderer {
  enum class Alignment { LEFT, RIGHT, CENTER }
}

/** How a text is shown; here only a name. */
data class TextAttributes(val name: String)
