// Stand-in for the host (database plug-in core, statement execution): called members only.
package com.intellij.database.dataSource.connection.statements

import com.intellij.database.dataSource.DatabaseConnectionCore
import com.intellij.database.remote.jdbc.RemoteResultSet
import com.intellij.database.remote.jdbc.RemoteResultSetImpl
import com.intellij.util.ThrowableConsumer
import com.intellij.util.ThrowableConvertor
import java.sql.SQLException

enum class StandardExecutionMode { QUERY, UPDATE }

/** What to make of the result sets of a statement, read one after another. */
fun interface ResultsProcessor<T> {
  @Throws(Exception::class)
  fun process(results: Iterator<RemoteResultSet>): T
}

object StandardResultsProcessors {
  /** Counts the rows of the first result set, reading at most [limit]. */
  @JvmStatic fun linesCount(limit: Int): ResultsProcessor<Int> = ResultsProcessor {
    var n = 0
    if (it.hasNext()) { val rs = it.next(); while (n < limit && rs.next()) n++ }
    n
  }

  /** Hands every result set to [consumer]. */
  @JvmStatic fun allResults(consumer: ThrowableConsumer<in RemoteResultSet, out Exception>): ResultsProcessor<Unit> =
    ResultsProcessor { it.forEach { rs -> consumer.consume(rs) } }

  /** Converts the first result set, or gives [default] when there is none. */
  @JvmStatic @JvmOverloads
  fun <T> throwableResultsTransformer(convertor: ThrowableConvertor<in RemoteResultSet, out T, out Exception>, default: T? = null): ResultsProcessor<T?> =
    ResultsProcessor { if (it.hasNext()) convertor.convert(it.next()) else default }
}

/** Who runs a statement: the user or the IDE itself. */
class Configuration private constructor(val source: SmartStatements.Source) {
  companion object {
    @JvmStatic fun sourced(source: SmartStatements.Source): Configuration = Configuration(source)
  }
}

/** A statement's result, or the error that it ended with. */
class StatementResult<T>(private val value: T?, private val error: Throwable?) {
  fun rightOr(default: T): T = if (error == null) value ?: default else default
}

/** Runs statements that report their error instead of throwing it. */
class SafeStatements(private val statements: SmartStatements) {
  fun <T> execute(query: String, processor: ResultsProcessor<T>): StatementResult<T> =
    try { StatementResult(statements.execute(query, processor), null) } catch (e: Exception) { StatementResult(null, e) }
}

/** Runs statements on a connection's JDBC connection. */
class SmartStatements(private val connection: DatabaseConnectionCore) {
  enum class Source { USER, SYSTEM }

  fun simple(): SmartStatements = this
  fun simple(configuration: Configuration): SafeStatements = SafeStatements(this)
  fun noisy(): SmartStatements = this

  companion object {
    @JvmStatic fun poweredBy(connection: DatabaseConnectionCore): SmartStatements = SmartStatements(connection)
  }

  fun <T> execute(query: String, processor: ResultsProcessor<T>): T = execute(query, StandardExecutionMode.QUERY, processor)

  fun <T> execute(query: String, mode: StandardExecutionMode, processor: ResultsProcessor<T>): T {
    connection.jdbcConnection.createStatement().use { st ->
      (connection as? com.intellij.database.dataSource.DatabaseConnection)?.runningStatement = st
      val first = st.execute(query)
      val results = iterator {
        var isResultSet = first
        while (isResultSet || st.updateCount != -1) {
          if (isResultSet) yield(RemoteResultSetImpl(st.resultSet))
          isResultSet = st.moreResults
        }
      }
      try {
        return processor.process(results)
      }
      catch (e: SQLException) { throw e }
      catch (e: Exception) { throw SQLException(e) }
    }
  }
}

class SmartStatementFactoryService {
  fun poweredBy(connection: DatabaseConnectionCore): SmartStatements = SmartStatements(connection)

  companion object {
    private val instance = SmartStatementFactoryService()
    @JvmStatic fun getInstance(): SmartStatementFactoryService = instance
  }
}
