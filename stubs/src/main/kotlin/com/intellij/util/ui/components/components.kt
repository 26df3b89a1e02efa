// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout()) {
  fun addToTop(component: JComponent): BorderLayoutPanel = also { add(component, BorderLayout.NORTH) }
  fun addToCenter(component: JComponent): BorderLayoutPanel = also { add(component, BorderLayout.CENTER) }
}
