// Stand-in for the host (database plug-in core, result grid): called members only.
package com.intellij.database.run.ui.table.statisticsPanel

/** How much of the column statistics a table shows above its columns. */
enum class StatisticsPanelMode { OFF, COMPACT, DETAILED }
