/*
 * Represents one run target, made of a data source id and an optional object path, and turns it
 * into the serialized Target that script run configurations use. The data source supplies the
 * item's display name and color.
 */
package com.intellij.database.targetChooser

import com.intellij.database.console.runConfiguration.DatabaseScriptRunConfigurationOptions
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.util.ObjectPath
import com.intellij.database.view.DatabaseColorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ColoredItem
import java.awt.Color

class DataSourceTargetItem(
  val ds: LocalDataSource?,
  val dsId: String,
  val path: ObjectPath?,
  val project: Project,
) : ColoredItem {

  fun prepareTarget(): DatabaseScriptRunConfigurationOptions.Target {
    return DatabaseScriptRunConfigurationOptions.Target(dsId, path?.serialize())
  }

  override fun toString(): String {
    // Uses the id when ds is null and an empty path when path is null, so id "abc" with no path
    // gives "abc/".
    return "${ds?.name ?: dsId}/${this.path?.toString() ?: ""}"
  }

  override fun getColor(): Color? {
    return DatabaseColorManager.getColor(project, ds)
  }
}
