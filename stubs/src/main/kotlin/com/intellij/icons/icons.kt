// Stand-in for the host (IDE platform): called members only.
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField
    val Copy: Icon = IconLoader.getIcon("/actions/copy.svg", AllIcons::class.java)
  }
}
