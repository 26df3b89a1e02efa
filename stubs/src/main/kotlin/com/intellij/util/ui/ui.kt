// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.ui

import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object JBUI {
  object Borders {
    @JvmStatic
    fun empty(offset: Int): Border = EmptyBorder(offset, offset, offset, offset)
  }
}
