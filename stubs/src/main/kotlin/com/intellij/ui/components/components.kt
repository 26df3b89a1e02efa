// Stand-in for the host (IDE platform, Swing components): called members only.
package com.intellij.ui.components

import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JTextField

open class JBCheckBox(text: String? = null) : JCheckBox(text)

open class JBTextField : JTextField()

open class JBLabel(text: String = "") : javax.swing.JLabel(text)

open class JBList<E> : javax.swing.JList<E>() {
  companion object {
    @JvmStatic fun <T> createDefaultListModel(): DefaultListModel<T> = DefaultListModel()
  }
}
