// Stand-in for the host (database plug-in core, data grid): called members only.
package com.intellij.database.datagrid

import com.intellij.database.datagrid.mutating.ColumnDescriptor

/** A result column: its 1-based position, name and SQL type. */
open class GridColumn(columnNumber: Int, val name: String, override val typeName: String?, override val type: Int) : ColumnDescriptor

interface JdbcColumnDescriptor : ColumnDescriptor {
  val javaClassName: String?
}
