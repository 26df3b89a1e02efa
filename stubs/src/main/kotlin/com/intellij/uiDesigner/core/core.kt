// Stand-in for the host (GUI designer runtime): called members only. The grid is laid out by Swing's
// GridBagLayout.
package com.intellij.uiDesigner.core

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

/** Where a component stands in a [GridLayoutManager] grid, and how it grows. */
class GridConstraints(val row: Int, val column: Int, val rowSpan: Int, val colSpan: Int, val anchor: Int, val fill: Int,
                      val hSizePolicy: Int, val vSizePolicy: Int, minimumSize: Dimension?, val preferredSize: Dimension?,
                      maximumSize: Dimension?) {
  companion object {
    const val ANCHOR_CENTER = 0
    const val ANCHOR_WEST = 8
    const val FILL_NONE = 0
    const val FILL_HORIZONTAL = 1
    const val FILL_VERTICAL = 2
    const val FILL_BOTH = 3
    const val SIZEPOLICY_FIXED = 0
    const val SIZEPOLICY_CAN_SHRINK = 1
    const val SIZEPOLICY_CAN_GROW = 2
    const val SIZEPOLICY_WANT_GROW = 4
  }
}

/** A grid of rows and columns, as the GUI designer writes it. */
class GridLayoutManager(val rowCount: Int, val columnCount: Int, val margin: Insets, val hGap: Int, val vGap: Int,
                        sameSizeHorizontally: Boolean, sameSizeVertically: Boolean) : GridBagLayout() {
  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    val c = constraints as? GridConstraints ?: return super.addLayoutComponent(comp, constraints)
    val grow = { policy: Int -> if (policy and GridConstraints.SIZEPOLICY_CAN_GROW != 0) 1.0 else 0.0 }
    super.addLayoutComponent(comp, GridBagConstraints().apply {
      gridx = c.column; gridy = c.row; gridwidth = c.colSpan; gridheight = c.rowSpan
      weightx = grow(c.hSizePolicy); weighty = grow(c.vSizePolicy)
      fill = when (c.fill) {
        GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL
        GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL
        GridConstraints.FILL_BOTH -> GridBagConstraints.BOTH
        else -> GridBagConstraints.NONE
      }
      // Only the west bit is read, so an anchor without it, such as north or east, centres the
      // component, whereas the designer's own layout places it at that side.
      anchor = if (c.anchor and GridConstraints.ANCHOR_WEST != 0) GridBagConstraints.WEST else GridBagConstraints.CENTER
      insets = Insets(0, 0, maxOf(vGap, 0), maxOf(hGap, 0))
    })
    // The minimum and maximum sizes are dropped here, though the designer's own layout uses them.
    c.preferredSize?.let { p -> if (p.width >= 0 && p.height >= 0) comp.preferredSize = p }
  }
}
