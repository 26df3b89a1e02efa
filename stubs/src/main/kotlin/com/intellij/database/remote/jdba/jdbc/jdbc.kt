// Stand-in for the host (database plug-in core, JDBC access layer): called members only.
package com.intellij.database.remote.jdba.jdbc

import java.sql.Connection

fun interface JdbcConnectionProvider {
  fun getConnection(): Connection
}

/** Runs the access layer's work on the provider's connections, with the helper's DBMS quirks. */
open class JdbcIntermediateFacade(connectionProvider: JdbcConnectionProvider, helper: Any)
