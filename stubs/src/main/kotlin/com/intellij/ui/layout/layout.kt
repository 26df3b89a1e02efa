// Stand-in for the host (IDE platform, UI DSL version 1): called members only.
package com.intellij.ui.layout

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.reflect.KMutableProperty0

/** A form of labelled rows. */
class LayoutBuilder(val panel: JPanel) {
  fun row(label: String, init: Row.() -> Unit) {
    panel.add(JLabel(label))
    Row(panel).init()
  }
}

class Row(private val panel: JPanel) {
  /** A text field showing [property], which it sets as the text changes. */
  fun textField(property: KMutableProperty0<String>): JTextField = JTextField(property.get()).also { field ->
    field.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = property.set(field.text)
      override fun removeUpdate(e: DocumentEvent) = property.set(field.text)
      override fun changedUpdate(e: DocumentEvent) = property.set(field.text)
    })
    panel.add(field)
  }
}

fun panel(init: LayoutBuilder.() -> Unit): JPanel = JPanel().also { LayoutBuilder(it).init() }

/** A condition on components that tells its listeners when it changes. */
abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

/** Whether the button is selected. */
val javax.swing.AbstractButton.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = isSelected
    override fun addListener(listener: (Boolean) -> Unit) = addItemListener { listener(isSelected) }
  }
