// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import javax.swing.SwingUtilities

class RelativePoint(val originalComponent: Component, originalPoint: Point) {
  /** Where a mouse event happened. */
  constructor(event: java.awt.event.MouseEvent) : this(event.component, event.point)
}

/** The bounds of a component, expressed in another component's coordinates. */
class RelativeRectangle(private val component: Component) {
  fun getRectangleOn(target: Component): Rectangle =
    SwingUtilities.convertRectangle(component.parent ?: component, component.bounds, target)
}
