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

enum class SchemaControl { AUTOMATIC, MANUAL }

interface DatabaseDriver {
  val id: String
  val name: String
  val driverClass: String?
  val sqlDialect: String?
  val forcedDbms: Dbms?
  val isPredefined: Boolean
  val artifacts: List<DatabaseArtifactRef> get() = emptyList()
  val vmOptions: String? get() = null
  fun matchesUrl(url: String): Boolean
}

/** A library a driver needs, by artifact id and version; [isDownloaded] once its files are here. */
class DatabaseArtifactRef(val id: String, val version: String, channel: String) {
  var isDownloaded: Boolean = false
}

object DatabaseArtifactList {
  class Artifact(@JvmField val id: String)
  class ArtifactVersion(@JvmField val artifact: Artifact, @JvmField val version: String)
}

/** A driver the user can edit. */
open class DatabaseDriverImpl(override val id: String, override val name: String) : DatabaseDriver {
  override var driverClass: String? = null
  override var sqlDialect: String? = null
  override var forcedDbms: Dbms? = null
  override var isPredefined: Boolean = false
  override val artifacts: MutableList<DatabaseArtifactRef> = mutableListOf()
  override var vmOptions: String? = null
  var urlPrefix: String? = null
  override fun matchesUrl(url: String): Boolean = urlPrefix != null && url.startsWith(urlPrefix!!)

  companion object {
    @JvmStatic fun createArtifactRef(id: String, version: String, channel: String): DatabaseArtifactRef = DatabaseArtifactRef(id, version, channel)
  }
}

/** A settings page for one data source or driver; here it edits the object itself. */
abstract class AbstractDatabaseConfigurable<T>(val project: com.intellij.openapi.project.Project?) {
  /** The advanced page: a field with the VM options. */
  fun selectAdvancedPanel(): javax.swing.JComponent =
    javax.swing.JPanel().apply { add(com.intellij.ui.RawCommandLineEditor().also { it.text = vmOptionsText() ?: "" }) }
  protected abstract fun vmOptionsText(): String?
}

class DataSourceConfigurable(val tempDataSource: LocalDataSource, project: com.intellij.openapi.project.Project?) :
  AbstractDatabaseConfigurable<LocalDataSource>(project) {
  override fun vmOptionsText(): String? = tempDataSource.vmOptions
}

/** Builds fixes that open settings, and edits what a settings page shows. */
object DataSourceUiUtil {
  @JvmStatic
  fun settingsFix(name: String, ds: LocalDataSource, consumer: com.intellij.util.Consumer<in DataSourceConfigurable>): com.intellij.database.dialects.DatabaseErrorHandler.Fix =
    fix(name) { consumer.consume(DataSourceConfigurable(ds, com.intellij.openapi.project.ProjectUtil.guessCurrentProject(null))) }

  @JvmStatic
  fun settingsFix(name: String, driver: DatabaseDriver, consumer: com.intellij.util.Consumer<in com.intellij.database.view.ui.DatabaseDriverConfigurable>) =
    settingsFix(name, driver, true, consumer)

  @JvmStatic
  fun settingsFix(name: String, driver: DatabaseDriver, navigate: Boolean,
                  consumer: com.intellij.util.Consumer<in com.intellij.database.view.ui.DatabaseDriverConfigurable>): com.intellij.database.dialects.DatabaseErrorHandler.Fix =
    fix(name) { consumer.consume(com.intellij.database.view.ui.DatabaseDriverConfigurable(driver, com.intellij.openapi.project.ProjectUtil.guessCurrentProject(null))) }

  @JvmStatic
  fun modify(consumer: com.intellij.util.Consumer<in DatabaseDriver>, configurable: com.intellij.database.view.ui.DatabaseDriverConfigurable) =
    consumer.consume(configurable.tempDriver)

  @JvmStatic
  fun modify(configurable: DataSourceConfigurable, consumer: com.intellij.util.Consumer<in LocalDataSource>) =
    consumer.consume(configurable.tempDataSource)

  private fun fix(name: String, apply: () -> Unit) = object : com.intellij.database.dialects.DatabaseErrorHandler.Fix {
    override fun getName(): String = name
    override fun apply(editor: com.intellij.database.view.ui.DatabaseConfigEditor?) = apply()
  }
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
  var username: String? = null
  var password: String? = null
  fun hasDriverFiles(): Boolean = driverFiles.isNotEmpty()
}

object DataSourceSchemaMapping {
  /** Whether [obj] lies in [scope] (see [isIntrospected]). */
  @JvmStatic
  fun matches(scope: TreePattern?, obj: DasObject?): Boolean = isIntrospected(scope, obj)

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

/** A connection whose running statement can be stopped from another thread. */
interface InterruptibleDatabaseConnection {
  fun interrupt()
}

/** A session's connection: statements run on it one at a time; [interrupt] cancels the running one. */
open class DatabaseConnection(dbms: Dbms, jdbcConnection: java.sql.Connection) :
  DatabaseConnectionCore(dbms, jdbcConnection), InterruptibleDatabaseConnection {
  @Volatile var runningStatement: java.sql.Statement? = null

  override fun interrupt() {
    runningStatement?.cancel()
  }
}

object AsyncUtil {
  /** Runs [action] so that blocking waits inside it stay cancellable by [indicator]. */
  @JvmStatic
  fun <T> withAsyncFriendly(indicator: com.intellij.openapi.progress.ProgressIndicator?, action: () -> T): T = action()
}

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
