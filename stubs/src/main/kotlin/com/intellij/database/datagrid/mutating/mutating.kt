// Stand-in for the host (database plug-in core, data grid): called members only.
package com.intellij.database.datagrid.mutating

interface ColumnDescriptor {
  val typeName: String?
  val type: Int
}
