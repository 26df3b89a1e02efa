// Stand-in for the host (database plug-in core): called members only.
package com.intellij.database

import com.intellij.database.model.RawConnectionConfig
import com.intellij.database.psi.DbDataSource
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import standin.host.PluginRegistry
import java.util.concurrent.ConcurrentHashMap

/** A database product; [keyword] is what its driver classes and JDBC URLs contain. */
class Dbms private constructor(val name: String, private val keyword: String) {
  val isPostgres: Boolean get() = this == POSTGRES || this == GREENPLUM
  val isMysql: Boolean get() = this == MYSQL || this == MARIA
  val isSqlite: Boolean get() = this == SQLITE
  val isMongo: Boolean get() = this == MONGO
  val isOracle: Boolean get() = this == ORACLE
  val isVertica: Boolean get() = this == VERTICA
  val isDb2: Boolean get() = this == DB2 || this == DB2_LUW
  val isCassandra: Boolean get() = this == CASSANDRA
  fun `is`(other: Dbms): Boolean = this == other
  fun eq(other: Dbms): Boolean = this == other
  fun `in`(vararg others: Dbms): Boolean = this in others
  override fun toString(): String = name

  companion object {
    private val all = mutableListOf<Dbms>()
    private fun of(name: String, keyword: String) = Dbms(name, keyword).also { all += it }

    // More specific keywords first: fromString takes the first whose keyword the text contains.
    @JvmField val UNKNOWN = Dbms("UNKNOWN", "")
    @JvmField val REDSHIFT = of("REDSHIFT", "redshift")
    @JvmField val GREENPLUM = of("GREENPLUM", "greenplum")
    @JvmField val POSTGRES = of("POSTGRES", "postgres")
    @JvmField val MARIA = of("MARIADB", "mariadb")
    @JvmField val MYSQL = of("MYSQL", "mysql")
    @JvmField val ORACLE = of("ORACLE", "oracle")
    @JvmField val SQLITE = of("SQLITE", "sqlite")
    @JvmField val AZURE = of("AZURE", "azure")
    @JvmField val MSSQL = of("MSSQL", "sqlserver")
    @JvmField val DB2_LUW = of("DB2_LUW", "db2_luw")
    @JvmField val DB2 = of("DB2", "db2")
    @JvmField val VERTICA = of("VERTICA", "vertica")
    @JvmField val CASSANDRA = of("CASSANDRA", "cassandra")
    @JvmField val CLICKHOUSE = of("CLICKHOUSE", "clickhouse")
    @JvmField val SNOWFLAKE = of("SNOWFLAKE", "snowflake")
    @JvmField val BIGQUERY = of("BIGQUERY", "bigquery")
    @JvmField val MONGO = of("MONGO", "mongo")
    @JvmField val REDIS = of("REDIS", "redis")
    @JvmField val SYBASE = of("SYBASE", "sybase")
    @JvmField val EXASOL = of("EXASOL", "exasol")
    @JvmField val H2 = of("H2", "h2")

    /** The DBMS named [text], or the first whose keyword it contains (a driver id or class), else UNKNOWN. */
    @JvmStatic
    fun fromString(text: String?): Dbms {
      if (text.isNullOrEmpty()) return UNKNOWN
      return all.firstOrNull { it.name.equals(text, ignoreCase = true) }
             ?: all.firstOrNull { text.contains(it.keyword, ignoreCase = true) } ?: UNKNOWN
    }

    @JvmStatic
    fun forConnection(config: RawConnectionConfig?): Dbms =
      fromString(config?.driverClass).takeIf { it != UNKNOWN } ?: fromString(config?.url?.removePrefix("jdbc:")?.substringBefore(':'))
  }
}

/**
 * The extension of [epName] registered for a DBMS (`dbms="NAME"`), else the one registered with no
 * dbms, else the host's own [default].
 */
class DbmsExtension<T : Any> @JvmOverloads constructor(private val epName: String, private val default: (() -> T)? = null) {
  private val cache = ConcurrentHashMap<String, Any>()

  @Suppress("UNCHECKED_CAST")
  fun forDbms(dbms: Dbms): T = cache.computeIfAbsent(dbms.name) {
    val regs = PluginRegistry.extensionsOf(epName)
    val reg = regs.firstOrNull { it.attributes["dbms"] == dbms.name } ?: regs.firstOrNull { it.attributes["dbms"] == null }
    if (reg == null) default?.invoke() ?: error("no $epName for $dbms")
    else PluginRegistry.instantiate(reg, ApplicationManager.getApplication())
  } as T
}

/** The host's message bundle is not here: a message is its key and its arguments. */
object DatabaseBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else key + params.joinToString(", ", " [", "]")
}

object DatabaseDataKeysCore {
  @JvmField val DATA_SOURCE_KEY: Key<DbDataSource> = Key.create("DATA_SOURCE_KEY")
}

object DataGridBundle : com.intellij.DynamicBundle("messages.DataGridBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
