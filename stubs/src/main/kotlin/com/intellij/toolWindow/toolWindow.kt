// Stand-in for the host (IDE platform): called members only.
package com.intellij.toolWindow

import javax.swing.JComponent
import javax.swing.JPanel

/** The frame around a tool window's content, with an optional header above it. */
class InternalDecoratorImpl : JPanel() {
  var headerComponent: JComponent? = null
}
