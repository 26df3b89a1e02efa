/*
 * Paints the whole component as a solid block of its background color, drawn over whatever
 * super.paint produced.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.openapi.rd.fill2DRect
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import javax.swing.JComponent

private class BorderLineComponent : JComponent() {
  override fun paint(g: Graphics) {
    super.paint(g)
    // Origin 0,0 is the component's own top-left corner.
    val area = Rectangle(0, 0, width, height)
    (g as Graphics2D).fill2DRect(area, background)
  }
}
