// Stand-in for the host (split-mode UI DSL): called members only.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

class BeLabel(val text: IPropertyView<String>) : BeControl()
class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validation: Property<ValidationCheckResult> = Property(ValidationCheckResult(state = ValidationStates.validationPassed))
}
class BeCheckbox(val text: String, val checked: IProperty<Boolean>) : BeControl()
class BeComboBox<T>(val selected: IProperty<T>, val items: List<T>, itemControls: List<BeControl>) : BeControl()
class BeGrid : BeControl()
class BeScrollablePanel(content: BeControl) : BeControl() { init { children += content } }

/** Builds a grid of rows, one control each. */
class VerticalGridBuilder(internal val grid: BeGrid) {
  fun row(build: () -> BeControl) { grid.children += build() }
}

/** Builds a grid of rows of several cells. */
class SpanGridBuilder(internal val grid: BeGrid) {
  fun newRow(build: () -> BeControl) { grid.children += build() }
  /**
   * In this stub, existingRow does the same as newRow: it adds the control to the grid as a child
   * of its own and ignores resizingStrategy. The host's span grid instead puts an existingRow
   * control into the row that the last newRow began.
   */
  fun existingRow(resizingStrategy: BeSizingType = BeSizingType.Fill, build: () -> BeControl) { grid.children += build() }
}

fun verticalGrid(build: VerticalGridBuilder.() -> Unit): BeControl = BeGrid().also { VerticalGridBuilder(it).build() }
fun verticalGrid(title: String, build: SpanGridBuilder.() -> Unit): BeControl = BeGrid().also { SpanGridBuilder(it).build() }
fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, build: () -> BeControl): BeControl = BeScrollablePanel(build())

fun label(text: String): BeLabel = BeLabel(Property(text))
fun label(text: IPropertyView<String>, lifetime: Lifetime): BeLabel = BeLabel(text)
fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)
fun checkbox(text: String, checked: IProperty<Boolean>, lifetime: Lifetime): BeCheckbox = BeCheckbox(text, checked)
fun <T> combobox(selected: IProperty<T>, lifetime: Lifetime, items: List<T>, render: (T) -> BeControl): BeComboBox<T> =
  BeComboBox(selected, items, items.map(render))

/** Layout and style: the stand-in draws nothing, so these keep nothing. */
fun <T : BeControl> T.withMargin(top: Int = 0, left: Int = 0, bottom: Int = 0, right: Int = 0): T = this
fun <T : BeControl> T.withMinSize(minimumWidth: Int): T = this
fun <T : BeControl> T.withMaxSize(maximumWidth: Int): T = this
fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = this

/** Validates the text box's text on each change. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) { validation.set(rule(it)) }
}
