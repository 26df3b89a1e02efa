/*
 * Runs a full-text search across database data sources, namespaces and tables that resolve to a
 * local data source. The action is enabled only when the selection holds such elements. On
 * invocation it drops any selected element whose ancestor is also selected and opens settings for
 * a usage target built from the stored options. search() hands the usage view a lazily created
 * searcher that works in stages: TableGrouper splits tables into groups per data source (and, for
 * Postgres, per database to switch to); the searcher opens one session per group; checkTables then
 * runs a row-limited SELECT per table and reports a usage whenever it counts matching rows. While
 * a group runs, cancelling the progress indicator interrupts its connection through
 * CancellingDelegate.
 */
package com.intellij.database.actions

import com.intellij.database.Dbms
import com.intellij.database.data.types.OperationsHelper
import com.intellij.database.data.types.domain.LikeOperation
import com.intellij.database.data.types.domain.Operation
import com.intellij.database.data.types.domain.Operations
import com.intellij.database.dataSource.DataSourceSchemaMapping
import com.intellij.database.dataSource.DatabaseConnection
import com.intellij.database.dataSource.InterruptibleDatabaseConnection
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.connection.statements.Configuration
import com.intellij.database.dataSource.connection.statements.SmartStatements
import com.intellij.database.dataSource.connection.statements.StandardResultsProcessors
import com.intellij.database.dialects.DatabaseDialectEx
import com.intellij.database.fulltextsearch.FullTextSearchDbElementUsage
import com.intellij.database.fulltextsearch.FullTextSearchOptions
import com.intellij.database.fulltextsearch.FullTextSearchOptionsStorage
import com.intellij.database.fulltextsearch.chooseElementsIterator
import com.intellij.database.model.DasColumn
import com.intellij.database.model.ModelConsts
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbNamespaceImpl
import com.intellij.database.psi.DbTable
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.DdlBuilder
import com.intellij.database.util.ObjectPaths
import com.intellij.database.util.SearchPath
import com.intellij.database.view.DatabaseStructure
import com.intellij.find.FindModel
import com.intellij.find.impl.FindInProjectUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Factory
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.usages.Usage
import com.intellij.usages.UsageSearcher
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageViewManager
import com.intellij.usages.UsageViewPresentation
import com.intellij.util.Processor
import com.intellij.database.dataSource.AsyncUtil
import com.intellij.database.dataSource.connection.DGDepartment
import com.intellij.database.console.session.DatabaseSessionManager

class FullTextSearchAction : DumbAwareAction() {
  /**
   * Only emptiness matters here, so overlaps are not filtered: filterOverlaps always keeps the
   * topmost selected element, so a non-empty list stays non-empty.
   */
  override fun update(e: AnActionEvent) {
    val targets = getSearchableTargets(getSelectedElements(e.dataContext))
    e.presentation.isEnabled = targets.isNotEmpty()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Overlaps are removed so a table selected together with its data source is not searched
    // twice.
    val targets = filterOverlaps(getSearchableTargets(getSelectedElements(e.dataContext)))
    if (targets.isEmpty()) return
    // Every option except the targets comes from the values last kept in
    // FullTextSearchOptionsStorage.
    val options = FullTextSearchOptions(targets, FullTextSearchOptionsStorage.text, FullTextSearchOptionsStorage.matchCase,
                                        FullTextSearchOptionsStorage.searchTarget, FullTextSearchOptionsStorage.location,
                                        FullTextSearchOptionsStorage.maxNumOfFetchedRows)
    DatabaseStringUsageTarget(project, createFindModel(project, ""), options).showSettings()
  }

  /**
   * Keeps only data sources, namespaces and tables whose enclosing DbDataSource maps to a local
   * data source; every other element kind is rejected.
   */
  private fun getSearchableTargets(elements: Collection<DbElement>): Collection<DbElement> {
    return elements.filter {
      when (it) {
        is DbDataSource, is DbNamespaceImpl, is DbTable -> DbImplUtil.getMaybeLocalDataSource(getDbDataSource(it)) != null
        else -> false
      }
    }
  }

  private fun getSelectedElements(dataContext: DataContext): Collection<DbElement> {
    // Takes the selected DbElements plus the DbElement children of any selected structure groups;
    // with no PSI array in the context the result is empty, and the same element may appear twice.
    return LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataContext)?.let { psi ->
      psi.filterIsInstance<DbElement>() + psi.filterIsInstance<DatabaseStructure.Group>().flatMapTo(mutableListOf()) {
        it.iterateChildren()
      }.filterIsInstance<DbElement>()
    } ?: emptyList()
  }

  /**
   * Remove children if parents are selected.
   */
  private fun filterOverlaps(elements: Collection<DbElement>): Collection<DbElement> {
    // Maps each ancestor to the selected elements below it. For example, selecting data source D
    // and table T inside it gives D -> {T}, and T is removed in the second loop because D itself
    // is selected.
    val parentsToChildren = mutableMapOf<DbElement, MutableSet<DbElement>>()
    for (element in elements) {
      element.forEachParent {
        parentsToChildren.getOrPut(it) { mutableSetOf() }.add(element)
      }
    }
    // Converting to a set also collapses duplicate selections.
    val filtered = elements.toMutableSet()
    for (element in elements) {
      parentsToChildren[element]?.let(filtered::removeAll)
    }
    return filtered
  }

  /**
   * Visits ancestors from the nearest parent up to the root; the element itself is not visited.
   */
  private fun DbElement.forEachParent(consumer: (DbElement) -> Unit) {
    var p = parent
    while (p != null) {
      consumer.invoke(p)
      p = p.parent
    }
  }

  /**
   * Turns targets into SearchGroups. Tables are collected in one set per LocalDataSource, so a
   * table reached through several targets is searched once.
   */
  internal class TableGrouper(val myTargets: Collection<DbElement>) {
    fun getGroups(): List<SearchGroup> {
      val groupedTables = mutableMapOf<LocalDataSource, MutableSet<BasicTableOrView>>()
      for (target in myTargets) {
        when {
          target is DbTable -> {
            // A table whose delegate is not a BasicTableOrView, or which has no local data source,
            // is silently skipped.
            val table = getTable(target) ?: continue
            val dbDataSource = getDbDataSource(target) ?: continue
            val dataSource = DbImplUtil.getMaybeLocalDataSource(dbDataSource) ?: continue
            groupedTables.getOrPut(dataSource) { mutableSetOf() }.add(table)
          }
          target is DbNamespaceImpl -> {
            val dbDataSource = getDbDataSource(target) ?: continue
            val dataSource = DbImplUtil.getMaybeLocalDataSource(dbDataSource) ?: continue
            val introspectionScope = dataSource.introspectionScope
            // Only schemas inside the data source's introspection scope are searched, the same
            // rule that is applied to whole data sources below.
            val schemas = getAllSchemas(target, dbDataSource).filter { DataSourceSchemaMapping.matches(introspectionScope, it) }
            groupedTables.getOrPut(dataSource) { mutableSetOf() }.addAll(getAllTables(schemas, dbDataSource))
          }
          target is DbDataSource -> {
            val dataSource = DbImplUtil.getMaybeLocalDataSource(target) ?: continue
            // Data sources whose model is not a BasicModel are skipped.
            val model = dataSource.model as? BasicModel ?: continue
            val introspectionScope = dataSource.introspectionScope
            val schemas = model.root.allSchemas.filter { DataSourceSchemaMapping.matches(introspectionScope, it) }
            groupedTables.getOrPut(dataSource) { mutableSetOf() }.addAll(getAllTables(schemas, target))
          }
        }
      }
      return getGroups(groupedTables)
    }

    private fun getAllTables(schemas: Iterable<BasicSchema>, dbDataSource: DbDataSource): List<BasicTableOrView> {
      // Results are ordered by table kind first, then by schema; tables with no matching element
      // in the DbDataSource are left out.
      return ModelConsts.TABLE_OR_VIEW_KINDS.flatMap { tableKind ->
        schemas
          .flatMap { it.getDasChildren(tableKind).filterIsInstance<BasicTableOrView>() }
          .filter { DbImplUtil.findElement(dbDataSource, it) != null }
      }
    }

    private fun getAllSchemas(namespace: DbNamespaceImpl, dbDataSource: DbDataSource): Collection<BasicSchema> {
      // A namespace that is itself a schema yields just that schema; otherwise its schema children
      // are used, each of which must also be found in the DbDataSource.
      getSchema(namespace)?.let { return listOf(it) }
      return namespace.getDasChildren(ObjectKind.SCHEMA)
        .filterIsInstance<DbNamespaceImpl>()
        .mapNotNull { getSchema(it) }.filter { DbImplUtil.findElement(dbDataSource, it) != null }
    }

    private fun getSchema(namespace: DbNamespaceImpl): BasicSchema? = namespace.getDelegate() as? BasicSchema

    private fun getTable(table: DbTable): BasicTableOrView? = table.getDelegate() as? BasicTableOrView

    private fun getGroups(groupedTables: Map<LocalDataSource, Set<BasicTableOrView>>) = mutableListOf<SearchGroup>().apply {
      for ((dataSource, tables) in groupedTables) {
        // For Postgres the tables are split by the database to switch to, which is derived from
        // each table's search-path object; for example, tables in db1 and db2 become two groups,
        // each with its own search path. Other DBMSs get one group with no search path.
        if (mustReconnect(dataSource.dbms)) {
          tables.groupBy {
            DbImplUtil.getDatabaseToSwitch(
              dataSource,
              SearchPath.of(ObjectPaths.of(DbImplUtil.getSearchPathObject(DbImplUtil.getDatabaseDialect(dataSource.dbms), it)))
            )
          }.forEach { (searchPath, ts) ->
            add(SearchGroup(dataSource, searchPath, ts.toSet()))
          }
        }
        else {
          add(SearchGroup(dataSource, null, tables))
        }
      }
    }

    private fun mustReconnect(dbms: Dbms): Boolean {
      return dbms.isPostgres
    }
  }

  /**
   * One unit of work for the searcher: one session is opened per group, using the group's search
   * path when one is present.
   */
  internal class SearchGroup(val myDataSource: LocalDataSource, val mySearchPath: SearchPath?, val myTables: Set<BasicTableOrView>)

  /**
   * Registered as a state delegate of the progress indicator, so a cancel reaches cancel() here
   * and interrupts the group's connection.
   */
  private class CancellingDelegate(private val connection: InterruptibleDatabaseConnection, private var enable: Boolean = true)
    : AbstractProgressIndicatorExBase() {
    override fun cancel() {
      // The lock makes interrupt and disable mutually exclusive, so once disable() returns no
      // interrupt can still be in progress.
      synchronized(this) {
        if (enable)
          connection.interrupt()
      }
    }

    /**
     * Called when the group's work ends, so a cancel that arrives later does not interrupt the
     * connection.
     */
    fun disable() {
      synchronized(this) {
        enable = false
      }
    }
  }

  companion object {
    fun searchStatement(builder: DdlBuilder,
                        table: BasicTableOrView,
                        dbDataSource: DbDataSource,
                        options: FullTextSearchOptions,
                        dialect: DatabaseDialectEx,
                        predicates: List<OperationsHelper.PredicateProducer>,
                        insertNewLines: Boolean) {
      // Appends to the builder a select-all limited to maxNumOfFetchedRows rows with offset 0, and
      // attaches the predicates through OperationsHelper.appendPredicate.
      dialect.sqlSelectAll(builder, table, dbDataSource, false, options.maxNumOfFetchedRows, 0, null, insertNewLines) { statement, _ ->
        OperationsHelper.appendPredicate(statement, predicates::iterator, insertNewLines)
      }
    }

    fun search(project: Project,
               options: FullTextSearchOptions,
               listener: UsageViewManager.UsageViewStateListener?) {
      // Without a usage view manager the search silently does nothing.
      val manager = UsageViewManager.getInstance(project) ?: return
      val text = options.text
      val findModel = createFindModel(project, text)
      val usageTarget = DatabaseStringUsageTarget(project, findModel, options)
      val viewPresentation = setupViewPresentation(findModel)
      val processPresentation = FindInProjectUtil.setupProcessPresentation(project, viewPresentation)
      // The searcher is built through a Factory, so grouping and querying start only when the
      // usage view runs the search.
      manager.searchAndShowUsages(
        arrayOf<UsageTarget>(usageTarget),
        Factory { createSearcher(project, options) },
        processPresentation,
        viewPresentation,
        listener
      )
    }

    private fun setupViewPresentation(findModel: FindModel): UsageViewPresentation {
      return FindInProjectUtil.setupViewPresentation(findModel).also {
        // Usage-type filtering is turned off in the results view.
        it.isUsageTypeFilteringAvailable = false
      }
    }

    private fun createFindModel(project: Project, text: String): FindModel {
      val findModel = FindModel()
      findModel.stringToFind = text
      // A custom scope covering everything is set on the find model.
      findModel.customScope = GlobalSearchScope.everythingScope(project)
      findModel.isCustomScope = true
      return findModel
    }

    private fun createSearcher(project: Project, options: FullTextSearchOptions): UsageSearcher {
      return UsageSearcher { processor ->
        val indicator = ProgressManager.getInstance().progressIndicator
        AsyncUtil.withAsyncFriendly(indicator) {
          val groups = TableGrouper(options.targets).getGroups()
          // The total over all groups is the denominator for the fraction set in checkTables.
          val tablesCount = groups.sumBy { it.myTables.size }
          indicator.fraction = 0.0
          indicator.isIndeterminate = false
          var currentTablesCount = 0
          for (group in groups) {
            try {
              // Each group gets its own session; the group's search path lets a Postgres group
              // connect to the right database.
              DatabaseSessionManager.facade(project, group.myDataSource, null, group.mySearchPath, null, DGDepartment.TEXT_SEARCH)
                .runSync { connection ->
                  withCancelling(connection, indicator) {
                    checkTables(project, connection, processor, group.myDataSource, options, indicator, group.myTables, tablesCount,
                                currentTablesCount)
                  }
                }
            }
            catch (ignore: RuntimeException) {
              // A cancel ends the search; a group that fails otherwise is skipped.
              indicator.checkCanceled()
            }
            // The offset advances even when a group fails, so later groups report fractions in the
            // right range.
            currentTablesCount += group.myTables.size
          }
        }
      }
    }

    /**
     * Runs the action so that cancelling the indicator interrupts the connection, but only while
     * the action is running.
     */
    private fun withCancelling(connection: InterruptibleDatabaseConnection, indicator: ProgressIndicator, action: () -> Unit) {
      // only an extended indicator can interrupt the connection on cancel
      if (indicator !is ProgressIndicatorEx) {
        action()
        return
      }
      val delegate = CancellingDelegate(connection)
      indicator.addStateDelegate(delegate)
      try {
        action()
      }
      finally {
        // Runs in finally so the interrupt is switched off even when the action throws.
        delegate.disable()
      }
    }

    private fun checkTables(project: Project,
                            connection: DatabaseConnection,
                            processor: Processor<Usage>,
                            dataSource: LocalDataSource,
                            options: FullTextSearchOptions,
                            indicator: ProgressIndicator,
                            tables: Collection<BasicTableOrView>,
                            tablesCount: Int,
                            currentTablesCount: Int) {
      // If no DbDataSource maps to this data source, the whole group is skipped.
      val dbDataSource = DbImplUtil.getDbDataSource(project, dataSource) ?: return
      val dialect = DbImplUtil.getDatabaseDialect(dataSource.dbms)
      var current: BasicTableOrView? = null
      var i = 0
      // The iterator may return several elements for the same table; i counts distinct tables as
      // they change, so progress moves once per table.
      chooseElementsIterator(tables, dialect, dbDataSource, options).forEach { (element, table, predicates) ->
        indicator.checkCanceled()
        indicator.text = qualifyTable(table, dataSource.name)
        if (table != current) {
          i++
          current = table
          // For example, with 10 tables in all, 4 in earlier groups and the first table here, the
          // fraction is (1 + 4) / 10 = 0.5.
          indicator.fraction = (i + currentTablesCount).toDouble() / tablesCount
        }
        // An element with no predicates runs no query, but it has already counted toward progress.
        if (predicates.isEmpty()) return@forEach
        val statement = DdlBuilder().withDialect(dialect).qualifyReferences(true).also {
          searchStatement(it, table, dbDataSource, options, dialect, predicates, false)
        }
        // The result processor counts at most maxNumOfFetchedRows lines; a result without a right
        // value counts as 0.
        val count: Int =
          SmartStatements.poweredBy(connection).simple(Configuration.sourced(SmartStatements.Source.SYSTEM)).execute(statement.statement,
                                                                                                                     StandardResultsProcessors.linesCount(
                                                                                                                       options.maxNumOfFetchedRows)).rightOr(
            0)
        // Only elements that matched at least one row are reported, together with the row limit so
        // the usage can show that the count may be capped.
        if (count > 0) {
          processor.process(FullTextSearchDbElementUsage.create(element, count, options.maxNumOfFetchedRows, predicates))
        }
      }
    }

    /**
     * Every column of the table gets the same search text; the helper for the dialect's DBMS turns
     * it into predicate producers per column, restricted to the allowed operations and the data
     * source version.
     */
    internal fun getPredicates(dialect: DatabaseDialectEx,
                               dbDataSource: DbDataSource,
                               table: BasicTableOrView,
                               options: FullTextSearchOptions): Map<DasColumn, List<OperationsHelper.PredicateProducer>> {
      val dbms = dialect.dbms
      val version = dbDataSource.version
      val operationsHelper = OperationsHelper.EP.forDbms(dbms)
      val columns = table.getDasChildren(ObjectKind.COLUMN).filterIsInstance<DasColumn>()
      val allowedOperations = getOperations(options)
      return operationsHelper.getPredicateProducers(columns, Array(columns.size) { options.text }, allowedOperations, dbms, version)
    }

    /**
     * Builds the operations from the chosen target types. Indexed text adds the full-text
     * operation and numeric adds equality. OTHER adds a LIKE whose third flag is true and takes
     * precedence over TEXT, so at most one LIKE operation is added.
     */
    private fun getOperations(options: FullTextSearchOptions): MutableList<Operation> {
      val operations = mutableListOf<Operation>()
      val targetTypes = options.searchScope.targetTypes
      if (targetTypes.contains(FullTextSearchOptions.TargetType.INDEXED_TEXT)) operations.add(Operations.FULL_TEXT_SEARCH_OPERATION)
      if (targetTypes.contains(FullTextSearchOptions.TargetType.NUMERIC)) operations.add(Operations.NUMERIC_EQUALITY_OPERATION)
      if (targetTypes.contains(FullTextSearchOptions.TargetType.OTHER)) {
        operations.add(LikeOperation(options.location.likeOpType, options.isMatchCase, true))
      }
      else if (targetTypes.contains(FullTextSearchOptions.TargetType.TEXT)) {
        operations.add(LikeOperation(options.location.likeOpType, options.isMatchCase, false))
      }
      return operations
    }

    /**
     * Builds the progress text "table (dataSource.ancestors)", skipping blank names. For example,
     * table t in schema s in database d of data source pg gives "s", then "d.s", then ".d.s" and
     * finally "t (pg.d.s)".
     */
    private fun qualifyTable(table: BasicTableOrView, dataSourceName: String): String {
      val qualifier = StringBuilder()
      var parent = table.parent
      var first = true
      while (parent != null) {
        if (parent.name.isNotBlank()) {
          if (first) {
            first = false
          }
          else {
            qualifier.insert(0, ".")
          }
          qualifier.insert(0, parent.name)
        }
        parent = parent.parent
      }
      // The dot before the ancestors is added only if at least one non-blank ancestor was found.
      if (!first) qualifier.insert(0, ".")
      qualifier.insert(0, dataSourceName)
      return "${table.name} ($qualifier)"
    }

    /**
     * Maps each location option one-to-one to the matching string literal decorator; the when has
     * no else, so every Location value must have a branch.
     */
    fun FullTextSearchOptions.Location.toDecorator(): DbImplUtilCore.StringLiteralDecorator {
      return when (this) {
        FullTextSearchOptions.Location.CONTAINS -> DbImplUtilCore.StringLiteralDecorator.CONTAINS
        FullTextSearchOptions.Location.STARTS_WITH -> DbImplUtilCore.StringLiteralDecorator.STARTS_WITH
        FullTextSearchOptions.Location.ENDS_WITH -> DbImplUtilCore.StringLiteralDecorator.ENDS_WITH
        FullTextSearchOptions.Location.LIKE_PATTERN -> DbImplUtilCore.StringLiteralDecorator.CUSTOM_LIKE_PATTERN
        FullTextSearchOptions.Location.MATCHES -> DbImplUtilCore.StringLiteralDecorator.MATCHES
      }
    }

    private fun getDbDataSource(target: DbElement?): DbDataSource? {
      return when {
        // Walks up the parents until it reaches a DbDataSource; a null target, or a chain with no
        // data source, gives null.
        target != null && target !is DbDataSource -> getDbDataSource(target.parent)
        else -> target as? DbDataSource
      }
    }
  }
}
