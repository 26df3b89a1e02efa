/*
 * Builds the settings page for data-science tables, binding each control to the application-wide
 * DSTablesSettingsState through the Kotlin UI DSL, so the bound base class handles reset,
 * modification checks and writing values back. createPanel must run before apply, because it
 * assigns maxColumnCountToRenderTextField, which apply reads to reject a non-numeric or
 * non-positive column limit before any bound value is stored. After a successful write, apply
 * publishes a settings-changed event on the application message bus.
 */
package com.intellij.scientific.tables.settings.ui

import com.intellij.database.DataGridBundle
import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.scientific.tables.DSTableBundle
import com.intellij.scientific.tables.settings.DSTablesSettingsChangeListener
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.comment
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.selected

class DSTablesSettingsConfigurable : BoundSearchableConfigurable(
  DSTableBundle.message("settings.ds.table.main.page"),
  DS_TABLES_SETTINGS_HELP_TOPIC,
  DS_TABLES_SETTINGS_ID,
) {

  companion object {
    private const val DS_TABLES_SETTINGS_ID = "DSTables"
    private const val DS_TABLES_SETTINGS_HELP_TOPIC = "reference.settings.tables"
  }

  /**
   * Assigned only inside createPanel; calling apply before the panel is built throws
   * UninitializedPropertyAccessException.
   */
  lateinit var maxColumnCountToRenderTextField: JBTextField

  override fun createPanel(): DialogPanel {
    val settings = DSTablesSettingsState.getInstance()
    lateinit var toLimitCheckBox: JBCheckBox
    // Seeded from the stored mode rather than the combo box, then kept current by onChanged, so
    // the compact-header checkbox is enabled only while OFF is selected. For example, a stored
    // DETAILED mode starts this at false and the checkbox stays disabled until the user picks OFF.
    val isOffStatisticsModeSelected = AtomicProperty(settings::statisticsPanelsDefaultMode.get() == StatisticsPanelMode.OFF)
    return panel {
      row(DSTableBundle.message("settings.ds.table.column.statistics.row")) {
        // The binding's setter ignores a null selection, so an empty combo leaves the previously
        // stored mode unchanged.
        comboBox(
          StatisticsPanelMode.entries, SimpleListCellRenderer.create("") { mode: StatisticsPanelMode ->
            when (mode) {
              StatisticsPanelMode.OFF -> DataGridBundle.message("action.StatisticsPanel.Show.Off.text")
              StatisticsPanelMode.COMPACT -> DataGridBundle.message("action.StatisticsPanel.Show.Compact.text")
              StatisticsPanelMode.DETAILED -> DataGridBundle.message("action.StatisticsPanel.Show.Detailed.text")
            }
          }
        )
          .bindItem(settings::statisticsPanelsDefaultMode) { if (it != null) settings.statisticsPanelsDefaultMode = it }
          .onChanged { comboBox: ComboBox<StatisticsPanelMode> -> isOffStatisticsModeSelected.set(comboBox.selectedItem == StatisticsPanelMode.OFF) }
      }.topGap(TopGap.MEDIUM)

      indent {
        row {
          checkBox(DSTableBundle.message("settings.table.show.compact.stat.headers.for.small.tables.checkbox"))
            .bindSelected(settings::compactStatHeadersForSmallTables)
            .comment(DSTableBundle.message("settings.table.show.compact.stat.headers.for.small.tables.checkbox.comment"))
            .enabledIf(isOffStatisticsModeSelected)
        }.topGap(TopGap.NONE)
      }
      row {
        checkBox(DSTableBundle.message("settings.table.numpy.display.checkbox"))
          .bindSelected(settings::numpyDisplay)
      }.topGap(TopGap.MEDIUM)
      row {
        // The checkbox component is captured here because the column-limit field below enables
        // itself from its selected state, so this row must be built first.
        toLimitCheckBox = checkBox(DSTableBundle.message("settings.table.count.number.visible.column.checkbox"))
          .bindSelected(settings::visibleColumnCountLimit).component
      }.topGap(TopGap.MEDIUM)
      indent {
        row {
          // The field accepts 1 to Int.MAX_VALUE, and validateInputValue checks the same lower
          // bound at apply time.
          maxColumnCountToRenderTextField = intTextField(1..Int.MAX_VALUE)
            .comment(DSTableBundle.message("settings.table.count.number.visible.comment"), -1)
            .bindIntText(settings::maxColumnCountToRender)
            .enabledIf(toLimitCheckBox.selected)
            .component
        }
      }
      group(DSTableBundle.message("settings.dataview.group.name")) {
        row {
          checkBox(DSTableBundle.message("settings.dataview.dg.local.filters.checkbox"))
            .bindSelected(settings::localFilters)
            .comment(DSTableBundle.message("settings.dataview.dg.local.filters.comment"))
        }
      }
    }
  }

  /**
   * Validation runs first so that a ConfigurationException stops apply before super.apply writes
   * the bound values and before listeners are notified.
   */
  override fun apply() {
    validateInputValue()
    super.apply()
    dsTablesSettingsChanged()
  }

  /**
   * syncPublisher delivers the event to the topic's subscribers synchronously, on the calling
   * thread.
   */
  private fun dsTablesSettingsChanged() =
    ApplicationManager.getApplication()
      .messageBus
      .syncPublisher(DSTablesSettingsChangeListener.DS_TABLES_SETTINGS_TOPIC)
      .settingsChanged()


  /**
   * The check runs even when the limit checkbox is cleared, so a disabled field holding invalid
   * text still blocks apply.
   */
  private fun validateInputValue() {
    // Surrounding spaces are dropped first, so " 25 " yields 25 and passes, while "", "abc" and
    // any number too large for an Int all yield null.
    val maxColumnCountToRender = maxColumnCountToRenderTextField.text.trim().toIntOrNull()
    if (maxColumnCountToRender == null || maxColumnCountToRender <= 0) {
      throw ConfigurationException(
        DSTableBundle.message("settings.table.count.number.visible.validation.message"),
        DSTableBundle.message("settings.table.count.number.visible.validation.title")
      )
    }
  }

}
