// Stand-in for the host (database plug-in core, console): called members only.
package com.intellij.database.console

import com.intellij.database.Dbms
import com.intellij.database.DbmsExtension
import com.intellij.database.datagrid.GridColumn
import com.intellij.database.remote.jdbc.RemoteResultSet

/** Per-DBMS execution details: how to read the count of a count query. */
open class ExecutionEnvironmentHelper {
  /** The number in the first column of the first row, or null when there is none. */
  open fun getRowCount(rs: RemoteResultSet): Long? = if (rs.next()) (rs.getObject(1) as? Number)?.toLong() else null

  companion object {
    @JvmField val EP = DbmsExtension<ExecutionEnvironmentHelper>("com.intellij.database.executionEnvironmentHelper") { ExecutionEnvironmentHelper() }
  }
}

object JdbcEngineUtils {
  @JvmStatic
  fun getColumnDescriptors(rs: RemoteResultSet, dbms: Dbms): Array<GridColumn> {
    val md = rs.getMetaData()
    return Array(md.getColumnCount()) { i -> GridColumn(i + 1, md.getColumnName(i + 1), md.getColumnTypeName(i + 1), md.getColumnType(i + 1)) }
  }
}

object JdbcEngine {
  /** An update the user did not confirm, rolled back. */
  class UnsafeUpdateRolledBackException(message: String?) : RuntimeException(message)
}

/** An error whose stack trace means nothing to the user. */
interface SuppressUserStackTrace
