// Stand-in for the host (database plug-in core, dialects): called members only.
package com.intellij.database.dialects

import com.intellij.database.Dbms
import com.intellij.database.model.ObjectKind

/** The database dialect of one DBMS: which namespace kind its search path names, and the quote its names take. */
open class DatabaseDialectEx(val dbms: Dbms, val searchPathObjectKind: ObjectKind?, val identifierQuote: Char = '"') {
  /**
   * Writes `SELECT [DISTINCT] <columns or *> FROM <table, qualified by its schema>` into [builder],
   * then what [where] writes (its filter clause, WHERE included), then the row limit and offset.
   */
  fun <B : Appendable> sqlSelectAll(builder: B, table: com.intellij.database.model.DasObject, dataSource: com.intellij.database.model.DasDataSource?,
                                    distinct: Boolean, limit: Int, offset: Int, columns: List<com.intellij.database.model.DasObject>?,
                                    newLines: Boolean, where: (B, com.intellij.database.model.DasObject) -> Unit) {
    val naming = com.intellij.database.script.generator.NamingServices.getNamingService(dbms)
    val sep = if (newLines) "\n" else " "
    builder.append("SELECT ").append(if (distinct) "DISTINCT " else "")
      .append(columns?.joinToString(", ") { naming.enquote(it.name, it.kind) } ?: "*")
      .append(sep).append("FROM ")
      .append(generateSequence(table) { it.dasParent }.takeWhile { it.kind != ObjectKind.DATABASE && it.kind != ObjectKind.ROOT }
                .toList().reversed().joinToString(".") { naming.enquote(it.name, it.kind) })
    where(builder, table)
    if (limit > 0) builder.append(sep).append("LIMIT ").append(limit.toString())
    if (offset > 0) builder.append(" OFFSET ").append(offset.toString())
  }

  override fun toString(): String = "dialect $dbms"
}

object DatabaseDialects {
  private val generic = DatabaseDialectEx(Dbms.UNKNOWN, null)
  private val byDbms = java.util.concurrent.ConcurrentHashMap<Dbms, DatabaseDialectEx>()

  @JvmStatic fun getGenericDialect(): DatabaseDialectEx = generic

  /**
   * The dialect that the host's dialect plug-in of [dbms] installs (none for UNKNOWN): its search path
   * names a schema; MySQL, MariaDB, ClickHouse and BigQuery quote names with backticks, the others with
   * double quotes.
   */
  @JvmStatic fun findByDbms(dbms: Dbms): DatabaseDialectEx? = if (dbms == Dbms.UNKNOWN) null else byDbms.computeIfAbsent(dbms) {
    DatabaseDialectEx(it, ObjectKind.SCHEMA, if (it.isMysql || it == Dbms.CLICKHOUSE || it == Dbms.BIGQUERY) '`' else '"')
  }
}

/** Explains a connection or driver error, and offers fixes. */
interface DatabaseErrorHandler {
  fun getErrorMessage(dataSource: com.intellij.database.dataSource.LocalDataSource?, original: Throwable, cause: Throwable,
                      fixes: com.intellij.util.Consumer<in Fix>?): String
  fun mayRequestPassword(e: java.sql.SQLException): Boolean?
  fun isPasswordExpired(e: java.sql.SQLException): Boolean
  fun isConnectionUnusable(e: java.sql.SQLException): Boolean

  /** One way to mend the error, shown by its name. */
  interface Fix {
    fun getName(): String
    fun apply(editor: com.intellij.database.view.ui.DatabaseConfigEditor?)
  }

  /** An error whose message and fixes are already known. */
  class KnownException(message: String, @JvmField val fixes: List<Fix>) : Exception(message)
}
