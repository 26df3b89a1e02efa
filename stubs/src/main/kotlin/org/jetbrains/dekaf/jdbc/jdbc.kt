// Stand-in for the maker's database access library (not on Maven Central): called members only.
package org.jetbrains.dekaf.jdbc

import javax.sql.DataSource

/** Turns a driver's exceptions into the library's. */
interface DBExceptionRecognizer

object ExasolExceptionRecognizer : DBExceptionRecognizer
object CassandraExceptionRecognizer : DBExceptionRecognizer

open class JdbcIntermediateFacade(dataSource: DataSource, connectionsLimit: Int, defaultAutoCommit: Boolean,
                                  recognizer: DBExceptionRecognizer?)

class CHouseIntermediateFacade(ds: DataSource, limit: Int, autoCommit: Boolean, recognizer: DBExceptionRecognizer?) :
  JdbcIntermediateFacade(ds, limit, autoCommit, recognizer)

class CassandraIntermediateFacade(ds: DataSource, limit: Int, autoCommit: Boolean, recognizer: DBExceptionRecognizer?) :
  JdbcIntermediateFacade(ds, limit, autoCommit, recognizer)
