// Stand-in for the host (IDE platform): called members only.
package com.intellij.icons

import javax.swing.Icon

/** A named icon that paints nothing. */
class NamedIcon(val name: String) : Icon {
  /**
   * Draws nothing, so every AllIcons entry below is a blank 16 by 16 square named after its path.
   * The platform's icons load and paint real images.
   */
  override fun paintIcon(c: java.awt.Component?, g: java.awt.Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object Expui {
    object FileTypes {
      @JvmField val Properties: Icon = NamedIcon("Expui.FileTypes.Properties")
    }
    object Nodes {
      @JvmField val DataTables: Icon = NamedIcon("Expui.Nodes.DataTables")
      @JvmField val Function: Icon = NamedIcon("Expui.Nodes.Function")
    }
  }
  object General {
    @JvmField val GearPlain: Icon = NamedIcon("General.GearPlain")
    @JvmField val LinkDropTriangle: Icon = NamedIcon("General.LinkDropTriangle")
  }
  object Actions {
    @JvmField val Refresh: Icon = NamedIcon("Actions.Refresh")
    @JvmField val Cancel: Icon = NamedIcon("Actions.Cancel")
    @JvmField val Copy: Icon = NamedIcon("Actions.Copy")
    @JvmField val Execute: Icon = NamedIcon("Actions.Execute")
    @JvmField val Suspend: Icon = NamedIcon("Actions.Suspend")
    @JvmField val RestartFrame: Icon = NamedIcon("Actions.RestartFrame")
    @JvmField val Restart: Icon = NamedIcon("Actions.Restart")
    @JvmField val MenuSaveall: Icon = NamedIcon("Actions.MenuSaveall")
  }

  object Gutter {
    @JvmField val Fold: Icon = NamedIcon("Gutter.Fold")
    @JvmField val Unfold: Icon = NamedIcon("Gutter.Unfold")
  }

  object Nodes {
    @JvmField val ExceptionClass: Icon = NamedIcon("Nodes.ExceptionClass")
  }

  object Debugger {
    @JvmField val SpecialVar: Icon = NamedIcon("Debugger.SpecialVar")
  }
}
