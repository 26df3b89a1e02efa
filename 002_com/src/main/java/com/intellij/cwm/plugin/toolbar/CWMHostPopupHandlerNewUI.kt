package com.intellij.cwm.plugin.toolbar

import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel

/** Presents the rows of the host's session popup. */
object CWMHostPopupHandlerNewUI {
  /** A row that runs an action instead of choosing a mode. */
  class ActionItem(val text: String, val action: () -> Unit) {
    fun present(isSelected: Boolean): JComponent = row(text, isSelected)
  }

  fun PermissionsMode.present(isSelected: Boolean, index: Int): JComponent = row(name, isSelected)

  private fun row(text: String, isSelected: Boolean): JComponent =
    JLabel(text).apply { if (isSelected) font = font.deriveFont(Font.BOLD) }
}
