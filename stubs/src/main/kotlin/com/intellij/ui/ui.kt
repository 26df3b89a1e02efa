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

enum class PlatformIcons { Class }

/** Platform icons; no images here. */
class IconManager private constructor() {
  fun getPlatformIcon(icon: PlatformIcons): Icon? = null

  companion object {
    private val instance = IconManager()
    @JvmStatic
    fun getInstance(): IconManager = instance
  }
}

class SimpleTextAttributes(val style: Int, val fgColor: java.awt.Color?) {
  companion object {
    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(0, null)
    @JvmField val GRAY_ATTRIBUTES = SimpleTextAttributes(0, java.awt.Color.GRAY)
  }
}
