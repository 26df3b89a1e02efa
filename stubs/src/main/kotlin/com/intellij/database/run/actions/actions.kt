// Stand-in for the host (database plug-in core, data editor actions): called members only.
package com.intellij.database.run.actions

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** [base] with a small lock drawn over its lower right corner. */
class IconWithLockOverlay(val base: Icon) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    base.paintIcon(c, g, x, y)
    val w = iconWidth / 2
    val h = iconHeight / 2
    val lx = x + iconWidth - w
    val ly = y + iconHeight - h
    g.color = Color.GRAY
    g.drawArc(lx + w / 4, ly, w / 2, h / 2, 0, 180)
    g.fillRect(lx, ly + h / 3, w, h - h / 3)
  }

  override fun getIconWidth(): Int = base.iconWidth
  override fun getIconHeight(): Int = base.iconHeight
}
