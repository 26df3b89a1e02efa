// Stand-in for the host (Python plug-in): called members only.
package com.jetbrains.python.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The Python plug-in's icons; here 16x16 and blank. */
object PythonIcons {
  object Python {
    @JvmField val PythonPackages: Icon = object : Icon {
      override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
      override fun getIconWidth(): Int = 16
      override fun getIconHeight(): Int = 16
    }
  }
}
