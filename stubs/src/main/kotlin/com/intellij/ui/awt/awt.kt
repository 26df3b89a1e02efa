// Stand-in for the host (IDE platform): called members only.
package com.intellij.ui.awt

import java.awt.Point
import java.awt.event.MouseEvent

/** A point on screen, given by where a mouse event happened. */
class RelativePoint(event: MouseEvent) {
  val point: Point = event.point
}
