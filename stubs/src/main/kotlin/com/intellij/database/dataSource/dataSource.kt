// Stand-in for the host (database plug-in core, data sources): called members only.
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.model.DasModel
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.RawDataSource
import com.intellij.database.util.TreePattern
import com.intellij.database.util.Version
import com.intellij.util.containers.JBIterable
import java.util.concurrent.CopyOnWriteArrayList

enum class SchemaControl { AUTOMATIC, MANUAL, FORBID }

interface DatabaseDriver {
  val id: String
  val name: String
  val driverClass: String?
  val sqlDialect: String?
  val forcedDbms: Dbms?
  val isPredefined: Boolean
  fun matchesUrl(url: String): Boolean
}

class DatabaseDriverManager private constructor() {
  val drivers: MutableList<DatabaseDriver> = CopyOnWriteArrayList()

  companion object {
    private val instance = DatabaseDriverManager()
    @JvmStatic fun getInstance(): DatabaseDriverManager = instance
  }
}

/** A data source the user configured: where and how to connect, and what to introspect. */
open class LocalDataSource(override val name: String, override val uniqueId: String) : RawDataSource, DatabaseConnectionPoint {
  override var url: String? = null
  override var driverClass: String? = null
  override var dbms: Dbms = Dbms.UNKNOWN
  override var model: DasModel = object : DasModel { override val modelRoots: JBIterable<out DasObject> = JBIterable.empty() }
  override var version: Version? = null
  override var databaseDriver: DatabaseDriver? = null
  var vmOptions: String? = null
  var schemaControl: SchemaControl = SchemaControl.AUTOMATIC
  var objectPattern: String? = null
  var introspectionScope: TreePattern? = null
  val linkedDataSourceIds: MutableMap<String, String> = LinkedHashMap()
  var driverFiles: List<String> = emptyList()
  fun hasDriverFiles(): Boolean = driverFiles.isNotEmpty()
}

object DataSourceSchemaMapping {
  /**
   * Whether [obj] lies in [scope]: its (database, schema) names match an included pair (a null
   * name matching any) and no excluded one. Objects above the namespaces always do.
   */
  @JvmStatic
  fun isIntrospected(scope: TreePattern?, obj: DasObject?): Boolean {
    if (scope == null || obj == null) return true
    val chain = generateSequence(obj) { it.dasParent }.toList()
    val db = chain.firstOrNull { it.kind == ObjectKind.DATABASE }?.name
    val sc = chain.firstOrNull { it.kind == ObjectKind.SCHEMA }?.name
    if (db == null && sc == null) return true
    fun match(p: kotlin.Pair<String?, String?>) =
      (p.first == null || p.first.equals(db, true)) && (sc == null || p.second == null || p.second.equals(sc, true))
    return scope.included.any(::match) && scope.excluded.none { (it.second != null || sc == null) && match(it) }
  }
}

/** An open connection: the JDBC connection it runs statements on. */
open class DatabaseConnectionCore(val dbms: Dbms, val jdbcConnection: java.sql.Connection)

/** What a connection is opened to: the DBMS and its driver. */
interface DatabaseConnectionPoint {
  val dbms: Dbms
  val databaseDriver: DatabaseDriver?
}

/** Adjusts a connection before it is opened (registered at `com.intellij.database.connectionInterceptor`). */
interface DatabaseConnectionInterceptor {
  /** The connection to open, changed or not; null leaves it to the next interceptor. */
  suspend fun intercept(proto: ProtoConnection, silent: Boolean): ProtoConnection?

  /** A connection about to be opened: its point, URL and the properties handed to the driver. */
  class ProtoConnection(val connectionPoint: DatabaseConnectionPoint, val url: String,
                        val connectionProperties: java.util.Properties = java.util.Properties())

  companion object {
    @JvmField val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<DatabaseConnectionInterceptor> =
      com.intellij.openapi.extensions.ExtensionPointName("com.intellij.database.connectionInterceptor")
  }
}

/** The data sources of a project. */
class DataSourceStorage private constructor(private val dataSources: List<LocalDataSource>) {
  val dataSourcesImpl: JBIterable<LocalDataSource> get() = JBIterable.from(dataSources)

  companion object {
    @JvmStatic
    fun getProjectStorage(project: com.intellij.openapi.project.Project): DataSourceStorage =
      DataSourceStorage(com.intellij.database.psi.DataSourceManager.byDataSource(project, LocalDataSource::class.java)!!.dataSources)
  }
}
