/*
 * Builds a scrollable control-center tab for inspecting and tuning a split-mode connection: an
 * enable checkbox with a reset link, ping rows, transport and wire state with drop buttons, and
 * editable connection config values. getControl gets the model from the subclass inside a lifetime
 * bracket, starts its updaters and stores it in _model until that lifetime ends, so every builder
 * below that reads model depends on that bracket having run. Reactive model properties drive what
 * is shown: the enabled flag swaps a notice for the detailed panels, and edits recompute whether
 * the reset link appears. Each collapsible panel writes its expanded state back into
 * componentState.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigIntProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

import kotlin.time.DurationUnit

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab: ConnectionConfigInternalWidgetCustomizationSingleSide {
  /**
   * Availability comes only from the application-level ConnectionConfigurationWidgetService; the
   * project argument is not consulted.
   */
  override fun isAvailable(project: Project): Boolean {
    return service<ConnectionConfigurationWidgetService>().isAvailable
  }

  /**
   * Set by the opening block in getControl and cleared when that lifetime ends; while it is null,
   * reading model throws.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  // names of the panel expansion state properties; they are ignored when deciding whether a reset is needed
  private val propertiesExpandState = arrayOf("pingPanelExpanded",
                                              "connectionConfigPanelExpanded",
                                              "transportPanelExpanded",
                                              "connectionStatePanelExpanded")

  /**
   * Called by getControl once per built control, with the tab's lifetime.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel
  /**
   * Run by the transport panel's drop button.
   */
  abstract fun dropTransport(project: Project)
  /**
   * Run by the wire panel's drop button.
   */
  abstract fun dropWire(project: Project)

  /**
   * checkNotNull throws IllegalStateException when this is read before getControl's bracket ran or
   * after its lifetime ended.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = checkNotNull(_model)

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // The model is available only while the lifetime is alive
    lifetime.bracketIfAlive({
                              // The model is created, its proxy-state subscription and wire stats
                              // updater are started on the same lifetime, and only then is it
                              // stored for the builders below.
                              val model = getModel(lifetime, project)
                              model.subscribeOnProxyState(lifetime)
                              model.startWireStatsUpdater(lifetime)
                              _model = model
                            },
                            {
                              _model = null
                            })

    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      val enableTogglePanel = verticalGrid { enableTogglePanel(lifetime) }
      val disabledTextPanel = verticalGrid { disabledTextPanel() }
      val enabledPanels = verticalGrid {
        pingPanel(lifetime)

        connectionStatePanel(lifetime, project)

        connectionConfigPanel(lifetime)

        // Called last, so extra panels sit below the built-in ones and are hidden together with
        // them while disabled.
        addAdditionalPanels(this, lifetime, project)
      }
      // A null enabled value counts as disabled, so for every value exactly one of the notice and
      // the detailed panels is visible.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled == null || enabled == false)
        enabledPanels.setVisibility(enabled == true)
      }

      // The three sections are built first so the listener above can toggle them, then stacked in
      // this order: toggle, notice, detailed panels.
      verticalGrid {
        row {
          enableTogglePanel
        }
        row {
          disabledTextPanel
        }
        row {
          enabledPanels
        }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Hook for subclasses to add extra panels below the built-in ones; does nothing by default.
   */
  open fun addAdditionalPanels(optionsPanel: VerticalGridBuilder, lifetime: Lifetime, project: Project) = Unit

  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid("") {
        newRow {
          // The checkbox is bound two-way to enabledProperty, which also drives the panel
          // visibility in getControl and the reset link.
          checkbox(PlatformSplitBundle.message("go.to.settings"), model.enabledProperty, lifetime)
        }
        existingRow(resizingStrategy = BeSizingType.Fit) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * Returns false when the service is disabled; otherwise true if any stored property except the
   * four expansion flags differs from its default. Example: if only pingPanelExpanded changed, the
   * filter drops it, the rest equal their defaults, and no reset is offered.
   */
  private fun requireReset(): Boolean {
    if (!service<ConnectionConfigurationWidgetService>().isEnabled) return false
    return !model.componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }
  }

  /**
   * The default filter keeps every property; all on an empty list is true, so a state with no
   * matching properties counts as default.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    val filteredProperties = __getProperties().filter(filter)
    return filteredProperties.all { it.isEqualToDefault() }
  }

  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message("label.split.mode.connection.may.slow.down.internal.actions.check.your.connection.for.slow.ssh.port.forwarding.or.hop.to.another.rd.cluster.build"))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * The link's visibility is recomputed from several sources: the enabled listener requires
   * enabled to be true, the ping delay listeners also show it when the delay text is empty, and
   * the config listeners and the initial call use requireReset alone.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val resetLink = link(PlatformSplitBundle.message("settings.panel.reset.to.default"), lifetime) {
      model.resetConfiguration()
    }
    model.enabledProperty.advise(lifetime) { enable ->
      resetLink.setVisibility(enable == true && requireReset())
    }
    model.delayPingDirectProperty.subscribeOnChange(lifetime) {
      resetLink.setVisibility(it.value.isEmpty() || requireReset())
    }
    model.delayPingUiProperty.subscribeOnChange(lifetime) {
      resetLink.setVisibility(it.value.isEmpty() || requireReset())
    }
    model.connectionConfigProperties.forEach { property ->
      property.subscribeOnChange(lifetime) {
        resetLink.setVisibility(requireReset())
      }
    }
    resetLink.setVisibility(requireReset())
    return resetLink
  }

  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      // The initial expansion comes from componentState, and the listener below stores each toggle
      // so the panel reopens the same way; these flags are excluded from requireReset.
      val pingPanel = inCollapsiblePanel(verticalGrid("") {
        createPingRow(lifetime, PingKind.DIRECT)

        createPingRow(lifetime, PingKind.UI)
      }, PlatformSplitBundle.message("ping.settings.title"), expanded = model.componentState.pingPanelExpanded)
      pingPanel.isExpanded().advise(lifetime) {
        model.componentState.pingPanelExpanded = it
      }
      pingPanel
    }
  }

  /**
   * Picks the read-only ping readout and the editable delay for the kind; both kinds produce the
   * same row: description, current ping, "every", delay text box and unit combobox.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, pingKind: PingKind) {
    val pingProperty: IPropertyView<String> = when (pingKind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val prop = when (pingKind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }
    // Both branches yield prop itself; takeIf only decides whether the text is cleared first.
    // Example: "250" is kept, "abc" becomes "", which the validation rule then reports as not
    // decimal.
    val property = prop.takeIf { it.value.value.toLongOrNull() != null } ?: prop.also { it.value.set("") }

    newRow {
      label(pingKind.description).withSubItemMargin()
    }
    existingRow {
      label(pingProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(minimumWidth = 50)
        .withMargin(left = 20)
    }

    existingRow {
      label(PlatformSplitBundle.message("label.split.mode.every")).withMargin(left = 25)
    }
    existingRow {
      // The rule parses as Int, which is stricter than the Long check above: "3000000000" is kept
      // by that check but reported here as not decimal.
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 5)
    }
    existingRow(resizingStrategy = BeSizingType.Fit) {
      durationUnitComboBox(lifetime, property)
    }
  }

  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      // Transport and wire state share one collapsible panel whose expansion is stored in
      // connectionStatePanelExpanded.
      inCollapsiblePanel(verticalGrid("") {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }, PlatformSplitBundle.message("title.split.mode.internal.connection.state"), expanded = model.componentState.connectionStatePanelExpanded)
        .apply {
          isExpanded().advise(lifetime) {
            model.componentState.connectionStatePanelExpanded = it
          }
        }
    }
  }

  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRow {
      label(PlatformSplitBundle.message("label.split.mode.internal.transport")).withSubItemMargin()
    }
    existingRow(resizingStrategy = BeSizingType.Fill) {
      // The transport state label fills the free width between its title and the drop button.
      label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRow(resizingStrategy = BeSizingType.Fit) {
      button(PlatformSplitBundle.message("button.drop.transport"), lifetime) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRow {
      label(PlatformSplitBundle.message("label.split.mode.internal.wire")).withSubItemMargin()
    }
    existingRow(resizingStrategy = BeSizingType.Fit) {
      // Unlike the transport row, the wire state label only fits its content.
      label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }

    existingRow(resizingStrategy = BeSizingType.Fit) {
      button(PlatformSplitBundle.message("button.drop.wire"), lifetime) {
        dropWire(project)
      }.withMargin(left = 20)
    }
  }

  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      inCollapsiblePanel(
        verticalGrid("") {
          connectionControlPanel(lifetime)
        }, PlatformSplitBundle.message("title.split.mode.internal.connection.config"), expanded = model.componentState.connectionConfigPanelExpanded)
        .apply {
          isExpanded().advise(lifetime) {
            model.componentState.connectionConfigPanelExpanded = it
          }
        }
    }
  }

  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    // Forwards to the overload of the same name declared on SpanGridBuilder; the call resolves by
    // receiver type, not recursively.
    connectionConfigPanel(lifetime)
  }

  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    // One row per property in list order; this is the same list whose changes update the reset
    // link.
    for (property in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, property)
    }
  }

  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRow {
      label(property.name).withSubItemMargin()
    }
    // Same clearing as for the ping delays: text that is not a Long is replaced by an empty string
    // before binding.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRow {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 10)
    }
    // Duration properties get a unit combobox, int properties a fixed suffix label wrapped in a
    // new Property; any other subtype makes error throw IllegalStateException while the tab is
    // built.
    val unitControl = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error("Unknown type of connection config property")
    }
    existingRow(resizingStrategy = BeSizingType.Fit) {
      unitControl.withMargin(left = 5)
    }
  }

  /**
   * Examples: "12" passes, "-1" gives "negative value", and "", "1.5" or "abc" give "not decimal".
   * Zero passes.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val value = valueString.toIntOrNull()
    if (value == null) {
      return ValidationCheckResult("not decimal")
    }
    else if (value < 0) {
      return ValidationCheckResult("negative value")
    }
    else {
      return ValidationCheckResult(state = ValidationStates.validationPassed)
    }
  }

  private fun durationUnitComboBox(lifetime: Lifetime,
                                   property: ConnectionConfigDurationProperty): BeControl {
    // Bound to the property's unit; choices come from the model's durationUnitValues, each shown
    // through shorten, with the width capped at 150.
    return combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) { unit ->
      label(unit.shorten())
    }.withMargin(left = 5).withMaxSize(maximumWidth = 150)
  }

  /**
   * Shared left indent for row titles; protected so subclasses can align the panels they add.
   */
  protected fun BeControl.withSubItemMargin() = withMargin(left = SUB_ITEM_MARGIN_LEFT)

  /**
   * Only MILLISECONDS is abbreviated; every other unit shows its enum name, such as SECONDS.
   */
  @NlsSafe
  private fun DurationUnit.shorten(): String = if (this == DurationUnit.MILLISECONDS) {
    "ms"
  }
  else {
    this.name
  }

  /**
   * Row titles are indented by 20 and the disabled notice by 27.
   */
  companion object {
    private const val SUB_ITEM_MARGIN_LEFT = 20
    private const val DISABLED_LABEL_MARGIN_LEFT = 27
  }
}
