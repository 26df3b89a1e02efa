// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.notebooks.jupyter.core.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object JupyterCoreIcons {
  /** A blank icon: the stand-in draws nothing. */
  @JvmField
  val Jupyter: Icon = ImageIcon()

  @JvmField
  val JupyterNotebook: Icon = ImageIcon()
}
