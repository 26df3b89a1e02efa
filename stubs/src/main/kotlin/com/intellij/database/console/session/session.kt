// Stand-in for the host (database plug-in core, sessions): called members only. A session here opens a
// JDBC connection to the data source's URL for each task and closes it afterwards.
package com.intellij.database.console.session

import com.intellij.database.dataSource.DatabaseConnection
import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.openapi.project.Project
import java.sql.DriverManager

/** Runs tasks on a connection to [dataSource], switched to the database that [searchPath] names. */
class DatabaseSessionFacade(private val dataSource: LocalDataSource, private val searchPath: Any?) {
  fun <T> runSync(task: (DatabaseConnection) -> T): T {
    var proto = DatabaseConnectionInterceptor.ProtoConnection(dataSource, urlFor(dataSource.url ?: error("no URL for $dataSource")))
    dataSource.username?.let { proto.connectionProperties.setProperty("user", it) }
    dataSource.password?.let { proto.connectionProperties.setProperty("password", it) }
    for (interceptor in DatabaseConnectionInterceptor.EP_NAME.extensionList) {
      proto = kotlinx.coroutines.runBlocking { interceptor.intercept(proto, true) } ?: proto
    }
    DriverManager.getConnection(proto.url, proto.connectionProperties).use { return task(DatabaseConnection(dataSource.dbms, it)) }
  }

  /** The URL with its database replaced by the one of the search path (its `database:NAME` element). */
  private fun urlFor(url: String): String {
    val database = Regex("database:([^/,\\]]+)").find(searchPath?.toString() ?: "")?.groupValues?.get(1) ?: return url
    val m = Regex("^(jdbc:[^:]+://[^/?]+/)([^?;]*)(.*)$").find(url) ?: return url
    return m.groupValues[1] + database + m.groupValues[3]
  }
}

object DatabaseSessionManager {
  @JvmStatic
  fun facade(project: Project, dataSource: LocalDataSource, user: Any?, searchPath: Any?, client: Any?,
             department: DGDepartment): DatabaseSessionFacade = DatabaseSessionFacade(dataSource, searchPath)
}
