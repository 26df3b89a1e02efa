// Stand-in for the host (Jupyter plug-in): called members only.
package com.intellij.jupyter.plugin.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The plug-in's icons; here 16x16 and blank. */
object JupyterPluginIcons {
  private class Blank : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16
  }

  @JvmField val JupyterProject: Icon = Blank()
  @JvmField val StatusBarJupyter: Icon = Blank()
  @JvmField val ToolWindowJupyter: Icon = Blank()
}
