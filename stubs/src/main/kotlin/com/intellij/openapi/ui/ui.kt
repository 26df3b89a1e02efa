// Stand-in for the host (IDE platform): called members only. A dialog is shown to the person as
// the host log's text: its title and the texts of its labels and text areas.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import standin.host.HostLog
import java.awt.Container
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

class DialogBuilder(private val project: Project?) {
  private var title: String = ""
  private var centerPanel: JComponent? = null
  private val actions = mutableListOf<String>()

  fun setTitle(title: String) { this.title = title }
  fun setCenterPanel(panel: JComponent) { centerPanel = panel }
  fun addOkAction() { actions += "OK" }

  /** Shows the dialog; the person closes it with its first action. */
  fun show(): Int {
    val texts = centerPanel?.let { if (it is JTextComponent) listOf(it.text) else texts(it) } ?: emptyList()
    HostLog.event("dialog \"$title\": ${texts.joinToString(" | ")} [${actions.joinToString()}]")
    return 0
  }

  companion object {
    fun texts(component: Container): List<String> = component.components.flatMap {
      when (it) {
        is JLabel -> listOf(it.text)
        is JTextComponent -> listOf(it.text)
        is Container -> texts(it)
        else -> emptyList()
      }
    }
  }
}
