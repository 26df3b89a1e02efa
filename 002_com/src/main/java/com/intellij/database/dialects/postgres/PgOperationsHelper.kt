/*
 * Extends the base search predicates with PostgreSQL full-text search. Full-text requests apply
 * only to columns covered by a full-text index; every other operation goes to the base helper.
 */
package com.intellij.database.dialects.postgres

import com.intellij.database.Dbms
import com.intellij.database.data.types.OperationsHelper
import com.intellij.database.data.types.domain.Operation
import com.intellij.database.data.types.domain.Operations
import com.intellij.database.model.DasColumn
import com.intellij.database.model.DasIndex
import com.intellij.database.model.ObjectKind
import com.intellij.database.script.generator.NamingServices
import com.intellij.database.util.DbImplUtilCore

/**
 * PostgreSQL's search predicates: a column that a full-text index covers also takes the full-text one,
 * `to_tsvector("body") @@ plainto_tsquery('tea')` (a tsvector column is matched as it is).
 */
class PgOperationsHelper : OperationsHelper() {
  override fun producer(dbms: Dbms, column: DasColumn, type: ColumnType, operation: Operation, value: String): PredicateProducer? {
    if (operation != Operations.FULL_TEXT_SEARCH_OPERATION) return super.producer(dbms, column, type, operation, value)
    // Looks for a full-text index among the column's parent's indices that lists the column; with
    // no parent the result is null, which counts as not indexed.
    val indexed = column.dasParent?.getDasChildren(ObjectKind.INDEX)?.filter(DasIndex::class.java)
      ?.any { it.isFullText && column.name in it.colNames } == true
    if (!indexed) return null
    val name = NamingServices.getNamingService(dbms).enquote(column.name, column.kind)
    // Compared ignoring case; a null type specification counts as not tsvector.
    val document = if (column.dasType.specification.equals("tsvector", true)) name else "to_tsvector($name)"
    return Predicate("$document @@ plainto_tsquery(${DbImplUtilCore.StringLiteralDecorator.PLAIN.decorate(value, dbms)})")
  }
}
