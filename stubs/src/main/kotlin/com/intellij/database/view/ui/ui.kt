// Stand-in for the host (database plug-in core, settings UI): called members only.
package com.intellij.database.view.ui

import com.intellij.database.dataSource.AbstractDatabaseConfigurable
import com.intellij.database.dataSource.DatabaseDriver
import com.intellij.openapi.project.Project

/** The data sources and drivers settings dialog. */
interface DatabaseConfigEditor

/** The settings page of a driver; here it edits the driver itself. */
class DatabaseDriverConfigurable(val tempDriver: DatabaseDriver, project: Project?) : AbstractDatabaseConfigurable<DatabaseDriver>(project) {
  val controller: Any? = null
  fun focusDriverClassSelector() {}
  override fun vmOptionsText(): String? = tempDriver.vmOptions
}
