// Stand-in for the host (database plug-in core, JDBC access layer): called members only.
package com.intellij.database.remote.jdba.jdbc.dialects

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade

object BigQueryExceptionRecognizer

class BigQueryIntermediateFacade(ds: JdbcConnectionProvider, recognizer: Any, helper: Any) : JdbcIntermediateFacade(ds, helper)

class RedisIntermediateFacade(ds: JdbcConnectionProvider, helper: Any) : JdbcIntermediateFacade(ds, helper)
