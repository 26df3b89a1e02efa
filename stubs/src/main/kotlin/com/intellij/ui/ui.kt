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

object JBColor {
  /** The colour of borders. */
  @JvmStatic
  fun border(): java.awt.Color = java.awt.Color(0xD1, 0xD1, 0xD1)
}
