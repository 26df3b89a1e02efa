/*
 * Renders combobox rows for the host popup. Permission modes and action items are drawn by the
 * present helpers of CWMHostPopupHandlerNewUI, and any other value becomes an empty label.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode

import java.awt.Component

import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

class CreatePermissionsComboboxRenderer : ListCellRenderer<Any>, ExperimentalUI.NewUIComboBoxRenderer {
  override fun getListCellRendererComponent(list: JList<out Any>?,
                                            value: Any?,
                                            index: Int,
                                            isSelected: Boolean,
                                            cellHasFocus: Boolean): Component {
    with(CWMHostPopupHandlerNewUI) {
      if (value is PermissionsMode) {
        return value.present(isSelected, index)
      } else
      if (value is CWMHostPopupHandlerNewUI.ActionItem) {
        // Swing passes index -1 for the closed combobox's selected-item display, where action
        // items show as an empty label.
        if (index != -1) {
          return value.present(isSelected)
        }
        return JLabel()
      }
      return JLabel()
    }
  }
}
