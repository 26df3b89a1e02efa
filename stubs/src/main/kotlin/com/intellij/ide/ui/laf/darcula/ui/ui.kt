// Stand-in for the host (IDE look and feel): called members only.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaComboBoxUI {
  /** Client property: draw the line between a combo box's text and its arrow button. */
  @JvmField val PAINT_VERTICAL_LINE: String = "JComboBox.paintVerticalLine"
}
