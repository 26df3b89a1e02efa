// Stand-in for the host (IDE platform): called members only.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The platform's icons; here 16x16 and blank. */
object AllIcons {
  private class Blank(val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16
    override fun toString(): String = name
  }

  object Actions {
    @JvmField val Restart: Icon = Blank("Restart")
    @JvmField val MenuSaveall: Icon = Blank("MenuSaveall")
    @JvmField val Execute: Icon = Blank("Execute")
    @JvmField val Suspend: Icon = Blank("Suspend")
  }

  object Gutter {
    @JvmField val Fold: Icon = Blank("Fold")
    @JvmField val Unfold: Icon = Blank("Unfold")
  }
}
