// Stand-in for the host (scientific tables plug-in): called members only.
package com.intellij.scientific.tables.panel.actions

import com.intellij.scientific.tables.panel.DSTable

/** The paging viewer serves tables that read their data on demand. */
fun willUsePowerfulTable(table: DSTable): Boolean = table.tableDataRetrieverFromDataSource?.isDynamicTable == true
