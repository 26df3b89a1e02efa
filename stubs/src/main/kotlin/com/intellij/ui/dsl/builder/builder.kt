// Stand-in for the host (IDE platform, Kotlin UI DSL): called members only. Rows are laid out one
// under another in a plain Swing panel; gaps and alignment are not drawn. Bound cells are
// read from their values on reset and written back on apply by the panel.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import javax.swing.AbstractButton
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/**
 * Builds a form as nested Swing panels: each row is a panel of its cells, each group a vertical
 * box panel, and each binding gives the root DialogPanel three lambdas that load the value, store
 * it and tell whether it changed.
 */
enum class Align { FILL }
enum class AlignX { FILL }
enum class BottomGap { NONE, SMALL, MEDIUM }
enum class TopGap { NONE, SMALL, MEDIUM }
enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

class Cell<T : JComponent> internal constructor(val component: T, internal val container: JPanel, internal val root: DialogPanel) {
  fun align(align: Align): Cell<T> = this
  fun align(align: AlignX): Cell<T> = this

  /** Runs [listener] with the component each time its value changes. */
  fun onChanged(listener: (T) -> Unit): Cell<T> = also {
    when (val c = component) {
      is JComboBox<*> -> c.addActionListener { listener(component) }
      is AbstractButton -> c.addItemListener { listener(component) }
      is JTextComponent -> c.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        override fun insertUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
      })
    }
  }

  fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = also {
    component.isEnabled = property.get()
    property.afterChange { component.isEnabled = it }
  }

  fun enabledIf(predicate: ComponentPredicate): Cell<T> = also {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }
}

/** A comment shown under the cell. */
fun <T : JComponent> Cell<T>.comment(comment: String?, maxLineLength: Int = 70): Cell<T> = also { if (comment != null) container.add(JLabel(comment)) }

@Suppress("UNCHECKED_CAST")
fun <T> Cell<ComboBox<T>>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<ComboBox<T>> = also {
  root.bind({ component.selectedItem = getter() }, { setter(component.selectedItem as T?) }, { component.selectedItem != getter() })
}

fun <T : AbstractButton> Cell<T>.bindSelected(property: KMutableProperty0<Boolean>): Cell<T> = also {
  root.bind({ component.isSelected = property.get() }, { property.set(component.isSelected) }, { component.isSelected != property.get() })
}

fun <T : JTextComponent> Cell<T>.bindIntText(property: KMutableProperty0<Int>): Cell<T> = also {
  root.bind({ component.text = property.get().toString() }, { property.set(component.text.trim().toInt()) },
            { component.text.trim() != property.get().toString() })
}

fun <T : JTextComponent> Cell<T>.bindText(property: KMutableProperty0<String>): Cell<T> = also {
  root.bind({ component.text = property.get() }, { property.set(component.text) }, { component.text != property.get() })
}

/** The trimmed text is checked by [validations]; the panel shows the first failure. */
fun <T : JTextComponent> Cell<T>.trimmedTextValidation(vararg validations: com.intellij.openapi.ui.validation.DialogValidation.WithParameter<() -> String>): Cell<T> = also {
  // In this stub, the first failure is only logged as the text changes, whereas the platform shows
  // it at the field.
  onChanged { c -> validations.firstNotNullOfOrNull { it.curry { c.text.trim() }.validate() }?.let { standin.host.HostLog.event("invalid: ${it.message}") } }
}

class Row internal constructor(private val container: JPanel, private val root: DialogPanel) {
  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, container, root).also { container.add(component) }
  fun textField(): Cell<JBTextField> = cell(JBTextField())
  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T>? = null): Cell<ComboBox<T>> =
    cell(ComboBox<T>().apply { items.forEach { addItem(it) }; renderer?.let { setRenderer(it) } })
  /** A field for a whole number; [range] is the values it is meant for. */
  fun intTextField(range: IntRange? = null): Cell<JBTextField> = cell(JBTextField())
  fun bottomGap(gap: BottomGap): Row = this
  fun topGap(gap: TopGap): Row = this
  fun layout(layout: RowLayout): Row = this
}

class Panel internal constructor(val component: JPanel, private val root: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val rowPanel = JPanel()
    component.add(rowPanel)
    label?.let { rowPanel.add(JLabel(it)) }
    return Row(rowPanel, root).apply(init)
  }

  fun indent(init: Panel.() -> Unit): Panel = nested(null, init)

  fun group(title: String, init: Panel.() -> Unit): Panel = nested(title, init)

  /** A titled group whose rows show when it is expanded. */
  fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): Panel = nested(title, init)

  /**
   * Serves indent, group and collapsibleGroup alike, so a collapsible group here is always shown,
   * unlike the platform's, which the user can fold.
   */
  private fun nested(title: String?, init: Panel.() -> Unit): Panel {
    val group = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    title?.let { group.add(JLabel(it)) }
    component.add(group)
    return Panel(group, root).apply(init)
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, it).init() }
