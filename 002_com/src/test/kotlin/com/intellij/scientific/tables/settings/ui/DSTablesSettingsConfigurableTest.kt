/*
 * Drives the settings page registered as applicationConfigurable "DSTables". It walks the page's
 * Swing tree to find the mode combo box and the checkboxes by their labels. It then checks which
 * controls enable or disable which others, applies a column count of 12 and verifies both the
 * stored state and a single change notification. Finally it applies 0 and checks that the
 * ConfigurationException leaves both the stored state and the notifications as they were. The
 * message-bus connection is disposed in finally, so the listener is removed even when an assertion
 * fails.
 */
package com.intellij.scientific.tables.settings.ui

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.settings.DSTablesSettingsChangeListener
import com.intellij.scientific.tables.settings.DSTablesSettingsState
import com.intellij.ui.components.JBCheckBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.host.PluginRegistry
import java.awt.Component
import java.awt.Container

class DSTablesSettingsConfigurableTest {
  /**
   * Lists the component and then all of its descendants, depth first; a component that is not a
   * Container contributes only itself.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `the registered page saves valid settings, publishes the change, and refuses a count below one`() {
    // single throws unless exactly one registration has the id DSTables.
    val reg = PluginRegistry.extensionsOf("com.intellij.applicationConfigurable").single { it.attributes["id"] == "DSTables" }
    val page = PluginRegistry.instantiate(reg, null) as DSTablesSettingsConfigurable
    val settings = DSTablesSettingsState.getInstance()
    // The listener records maxColumnCountToRender at each notification, so this list shows both
    // how many notifications came and the value stored at that moment.
    val seen = mutableListOf<Int>()
    val connection = ApplicationManager.getApplication().messageBus.connect()
    connection.subscribe(DSTablesSettingsChangeListener.DS_TABLES_SETTINGS_TOPIC, object : DSTablesSettingsChangeListener {
      override fun settingsChanged() { seen += settings.maxColumnCountToRender }
    })
    try {
      val components = page.createComponent().all()
      @Suppress("UNCHECKED_CAST")
      val mode = components.filterIsInstance<ComboBox<*>>().single() as ComboBox<StatisticsPanelMode>
      // If two checkboxes share a label, associateBy keeps the last one.
      val boxes = components.filterIsInstance<JBCheckBox>().associateBy { it.text }
      val compact = boxes.getValue("Show compact statistics headers for small tables")
      val limit = boxes.getValue("Limit the number of visible columns")
      val count = page.maxColumnCountToRenderTextField
      // The text field starts from the stored value, so the freshly created page reports no
      // changes.
      assertEquals(settings.maxColumnCountToRender.toString(), count.text)
      assertFalse(page.isModified())

      // At first the compact-headers option is enabled, and the count field stays disabled until
      // the limit box is ticked.
      assertTrue(compact.isEnabled && !count.isEnabled)
      mode.selectedItem = StatisticsPanelMode.DETAILED
      assertFalse(compact.isEnabled)
      limit.isSelected = true
      assertTrue(count.isEnabled)
      count.text = "12"
      assertTrue(page.isModified())
      page.apply()
      assertEquals(StatisticsPanelMode.DETAILED, settings.statisticsPanelsDefaultMode)
      assertTrue(settings.visibleColumnCountLimit)
      // There is exactly one notification, and it already saw 12, so apply stores the values
      // before it publishes the change.
      assertEquals(listOf(12), seen)

      count.text = "0"
      // 0 is below the minimum of one, so apply throws.
      val error = assertThrows(ConfigurationException::class.java) { page.apply() }
      assertEquals("Invalid column count", error.title)
      // The count stays at 12 and no new notification arrives, so a rejected apply changes
      // nothing.
      assertEquals(12, settings.maxColumnCountToRender)
      assertEquals(listOf(12), seen)
    }
    finally {
      Disposer.dispose(connection)
    }
  }
}
