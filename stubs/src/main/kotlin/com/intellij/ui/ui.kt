// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** An icon that would animate; here it paints nothing. */
open class AnimatedIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16

  /** The progress spinner. */
  class Default : AnimatedIcon()
}

/** How a piece of text is drawn: its style and color. */
class SimpleTextAttributes(val style: Int, val fgColor: java.awt.Color?) {
  companion object {
    const val STYLE_PLAIN: Int = 0

    @JvmField
    val ERROR_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(STYLE_PLAIN, java.awt.Color.RED)
  }
}
