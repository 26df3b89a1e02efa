// Stand-in for the host (IDE platform, icons): called members only.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

/** The platform's icons; the stand-in's are blank. */
object AllIcons {
  object Nodes {
    @JvmField val ExceptionClass: Icon = ImageIcon()
  }

  object Debugger {
    @JvmField val SpecialVar: Icon = ImageIcon()
  }
}
