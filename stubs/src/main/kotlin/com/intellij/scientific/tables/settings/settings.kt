// Stand-in for the host (scientific tables plug-in): called members only.
package com.intellij.scientific.tables.settings

import com.intellij.database.run.ui.table.statisticsPanel.StatisticsPanelMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic

/** How data-science tables are shown; one per application. */
@Service(Service.Level.APP)
class DSTablesSettingsState {
  var statisticsPanelsDefaultMode: StatisticsPanelMode = StatisticsPanelMode.OFF
  var compactStatHeadersForSmallTables: Boolean = false
  var numpyDisplay: Boolean = false
  var visibleColumnCountLimit: Boolean = false
  var maxColumnCountToRender: Int = 50
  var localFilters: Boolean = false

  companion object {
    @JvmStatic
    fun getInstance(): DSTablesSettingsState = service()
  }
}

/** Told when the tables' settings were applied. */
interface DSTablesSettingsChangeListener {
  fun settingsChanged()

  companion object {
    @JvmField
    val DS_TABLES_SETTINGS_TOPIC: Topic<DSTablesSettingsChangeListener> = Topic(DSTablesSettingsChangeListener::class.java)
  }
}
