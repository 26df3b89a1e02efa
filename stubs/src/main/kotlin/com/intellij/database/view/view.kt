// Stand-in for the host (database plug-in core, database view): called members only.
package com.intellij.database.view

import com.intellij.database.model.DasDataSource
import com.intellij.openapi.project.Project
import java.awt.Color

object DatabaseColorManager {
  /** The colour the user gave a data source; the stand-in keeps no colour settings, so none. */
  @JvmStatic
  fun getColor(project: Project?, dataSource: DasDataSource?): Color? = null
}

object DatabaseStructure {
  /** A folder of the database view that groups elements. */
  interface Group {
    fun iterateChildren(): Iterable<Any>
  }
}
