// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class SimpleTextAttributes private constructor(val style: Int) {
  companion object {
    @JvmField
    val REGULAR_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(0)
  }
}

class SimpleColoredText(val text: String, val attributes: SimpleTextAttributes) {
  override fun toString(): String = text
}

/** An icon that would animate; here it paints nothing. */
open class AnimatedIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16

  /** The progress spinner. */
  class Default : AnimatedIcon()
}
