/*
 * Builds full-text search SQL for a database element and produces the search predicates for each
 * matching table or column. getQueryForFirstNElements groups the element's tables, gets (element,
 * table, predicates) triples from chooseElementsIterator, and adds one search statement per triple
 * to a single DdlBuilder until the limit is reached. chooseElementsIterator gives Cassandra one
 * triple per column and other databases one triple per table. Both paths are lazy sequences. They
 * skip any table or column whose found model element is not a table or column implementation.
 */
package com.intellij.database.fulltextsearch

import com.intellij.database.actions.FullTextSearchAction
import com.intellij.database.data.types.OperationsHelper.PredicateProducer
import com.intellij.database.dialects.DatabaseDialectEx
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.psi.DbColumnImpl
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbTableImpl
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DdlBuilder
import com.intellij.util.containers.ContainerUtil

/**
 * @param element to scan using full-text search
 * @param maxElementsCount elements threshold to show statements for
 * @param options FTS search options
 * @return SQL select statements for the elements, marked with a comment if the limit of elements is reached
 */
fun getQueryForFirstNElements(element: DbElement, maxElementsCount: Int, options: FullTextSearchOptions): String {
  val dataSource = element.dataSource
  val dialect = DbImplUtil.getDatabaseDialect(dataSource.dbms)
  val builder = DdlBuilder().withDialect(dialect).qualifyReferences(true)
  var count = 0
  // The grouper's groups are flattened into one list of tables, so the limit counts statements
  // across all groups.
  val tables = FullTextSearchAction.TableGrouper(listOf(element)).getGroups()
    .flatMap { it.myTables }
  for ((_, table, predicates) in chooseElementsIterator(tables, dialect, dataSource, options)) {
    // A table or column with no predicates produces no statement and does not count toward the
    // limit.
    if (predicates.isEmpty()) continue
    FullTextSearchAction.searchStatement(builder, table, dataSource, options, dialect, predicates, true)
    builder.newStatement().newLine()
    // The count is checked after the statement is added. With maxElementsCount 3, the third
    // statement is built and then returned. With 0 or less, one statement is still built, because
    // ++count gives 1.
    if (++count >= maxElementsCount) {
      val comment = "-- first $maxElementsCount statements are shown"
      // The marker comment goes both before and after the statements, so it shows at either end of
      // the text.
      return comment + "\n\n" + builder.getStatement() + '\n' + comment
    }
  }
  // This is reached only when fewer statements than the limit were built, and then no marker
  // comment is added.
  return builder.getStatement()
}


/**
 * On Cassandra each column gets its own triple. On other databases the predicates of all columns
 * are merged into one triple per table.
 */
fun chooseElementsIterator(tables: Collection<BasicTableOrView>,
                           dialect: DatabaseDialectEx,
                           dataSource: DbDataSource,
                           options: FullTextSearchOptions):Sequence<Triple<DbElement, BasicTableOrView, List<PredicateProducer>>> =
    if (dialect.dbms.isCassandra) byColumn(tables, dialect, dataSource, options) else byTable(tables, dialect, dataSource, options)


private fun byTable(tables: Collection<BasicTableOrView>,
                    dialect: DatabaseDialectEx,
                    dataSource: DbDataSource,
                    options: FullTextSearchOptions): Sequence<Triple<DbElement, BasicTableOrView, List<PredicateProducer>>> {
  return tables
    .asSequence()
    .mapNotNull {
      // The predicates map is keyed by column; byColumn destructures its entries the same way.
      val predicates = FullTextSearchAction.getPredicates(dialect, dataSource, it, options)
      val element: DbElement? = DbImplUtil.findElement(dataSource, it)

      (element as? DbTableImpl)?.let { tableImplElement ->
        val allPredicate = predicates.entries.flatMap { it.value }
        // Repeats are removed in place from the merged list before it goes into the triple.
        ContainerUtil.removeDuplicates(allPredicate)
        Triple(tableImplElement, it, allPredicate)
      }
    }
}

private fun byColumn(tables: Collection<BasicTableOrView>,
                     dialect: DatabaseDialectEx,
                     dataSource: DbDataSource,
                     options: FullTextSearchOptions): Sequence<Triple<DbElement, BasicTableOrView, List<PredicateProducer>>> {
  // The triple carries the column's model element, while the table stays the model table that the
  // statement is built for.
  return tables.asSequence().flatMap { table ->
    FullTextSearchAction.getPredicates(dialect, dataSource, table, options)
      .asSequence()
      .mapNotNull { (column, predicates) ->
        val element: DbElement? = DbImplUtil.findElement(dataSource, column)
        (element as? DbColumnImpl)?.let {
          Triple(it, table, predicates)
        }
      }
  }
}
