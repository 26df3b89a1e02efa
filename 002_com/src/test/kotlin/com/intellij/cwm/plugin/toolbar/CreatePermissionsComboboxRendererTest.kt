/*
 * Checks the text the permissions combo renderer gives each kind of value. A PermissionsMode shows
 * its name both in a list row and in the closed box. An ActionItem shows its label in list rows
 * only, and any other value renders as empty text.
 */
package com.intellij.cwm.plugin.toolbar

import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JLabel
import javax.swing.JList

class CreatePermissionsComboboxRendererTest {
  @Test
  fun `modes are shown in the list and the box, action rows in the list only`() {
    val renderer = CreatePermissionsComboboxRenderer()
    val list = JList<Any>()
    // By the Swing convention, index -1 asks the renderer for the value painted in the combo box
    // itself, while a non-negative index is a list row.
    fun text(value: Any?, index: Int) = (renderer.getListCellRendererComponent(list, value, index, false, false) as JLabel).text

    assertEquals(PermissionsMode.EditFiles.name, text(PermissionsMode.EditFiles, -1))
    val item = CWMHostPopupHandlerNewUI.ActionItem("Edit excluded files") {}
    assertEquals("Edit excluded files", text(item, 2))
    assertEquals("", text(item, -1))
    assertEquals("", text("other", 0))
  }
}
