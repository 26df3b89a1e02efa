// Stand-in for the host (IDE platform, Kotlin UI DSL): called members only. Rows are laid out one
// under another in a plain Swing panel; gaps and alignment are kept but not drawn.
package com.intellij.ui.dsl.builder

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

enum class Align { FILL }
enum class AlignX { FILL }
enum class BottomGap { NONE, SMALL, MEDIUM }
enum class TopGap { NONE, SMALL, MEDIUM }
enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

class Cell<T : JComponent>(val component: T) {
  var align: Align? = null
    private set
  fun align(align: Align): Cell<T> = also { this.align = align }
  fun align(align: AlignX): Cell<T> = also { this.align = Align.valueOf(align.name) }
}

class Row internal constructor(private val container: JPanel) {
  var bottomGap: BottomGap? = null; private set
  var topGap: TopGap? = null; private set
  var layout: RowLayout? = null; private set

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { container.add(component) }
  fun bottomGap(gap: BottomGap): Row = also { bottomGap = gap }
  fun topGap(gap: TopGap): Row = also { topGap = gap }
  fun layout(layout: RowLayout): Row = also { this.layout = layout }
}

class Panel internal constructor(val component: JPanel) {
  fun row(init: Row.() -> Unit): Row {
    val rowPanel = JPanel()
    component.add(rowPanel)
    return Row(rowPanel).apply(init)
  }

  /** A titled group whose rows show when it is expanded. */
  fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): Panel {
    val group = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    group.add(JLabel(title))
    component.add(group)
    return Panel(group).apply(init)
  }
}

class DialogPanel : JPanel() {
  init { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it).init() }
