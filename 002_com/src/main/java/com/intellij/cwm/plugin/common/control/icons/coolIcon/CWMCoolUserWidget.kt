/*
 * Draws a user avatar by hand at a preferred size of 24 by 24: a circle filled with the background
 * colour, the text centred in it, a ring whose width shows the follow mode, and a small dot
 * whenever a telephony state is set. Each setter repaints, so state changes appear at once.
 */
package com.intellij.cwm.plugin.common.control.icons.coolIcon

import java.awt.BasicStroke
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

enum class CWMCoolUserWidgetStroke { None, Follow, FullSync }

enum class TelephonyState { ScreenSharingOn, CamOn, MicOn, MicOff }

/** A user's avatar: a filled circle with a letter, a ring while followed, a dot for the call state. */
class CWMCoolUserWidget(text: String) : JComponent() {
  var text: String = text
    set(value) { field = value; repaint() }
  var stroke: CWMCoolUserWidgetStroke = CWMCoolUserWidgetStroke.None
    private set
  var telephonyState: TelephonyState? = null
    private set

  init { preferredSize = Dimension(24, 24) }

  fun setStroke(value: CWMCoolUserWidgetStroke) { stroke = value; repaint() }
  fun setTelephonyState(value: TelephonyState?) { telephonyState = value; repaint() }

  override fun paintComponent(g: Graphics) {
    // Draws on a copy of the graphics so the hints and stroke do not leak to the caller; the copy
    // is disposed at the end.
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // At 24 by 24 the diameter is 20, which leaves a 2 pixel margin on each side.
    val size = minOf(width, height) - 4
    g2.color = background
    g2.fillOval(2, 2, size, size)
    if (stroke != CWMCoolUserWidgetStroke.None) {
      // Full sync draws a 2 pixel ring and follow a 1 pixel ring, one pixel outside the filled
      // circle.
      g2.stroke = BasicStroke(if (stroke == CWMCoolUserWidgetStroke.FullSync) 2f else 1f)
      g2.drawOval(1, 1, size + 1, size + 1)
    }
    g2.color = foreground
    val fm = g2.fontMetrics
    // With size 20, ascent 10 and descent 2, the baseline is at 2 + (20 + 10 - 2) / 2 = 16.
    g2.drawString(text, 2 + (size - fm.stringWidth(text)) / 2, 2 + (size + fm.ascent - fm.descent) / 2)
    // Every telephony state draws the same dot at the lower right.
    if (telephonyState != null) g2.fillOval(size - 4, size - 4, 6, 6)
    g2.dispose()
  }
}
