package com.intellij.database.data.types

import com.intellij.database.Dbms
import com.intellij.database.DbmsExtension
import com.intellij.database.data.types.domain.LikeOperation
import com.intellij.database.data.types.domain.Operation
import com.intellij.database.data.types.domain.Operations
import com.intellij.database.model.DasColumn
import com.intellij.database.script.generator.NamingServices
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.Version

/**
 * Search predicates for columns, per DBMS: which of the asked operations a column's type supports,
 * and how each is written. Registered per DBMS at `com.intellij.database.operationsHelper`.
 */
open class OperationsHelper {
  /** Writes one predicate, e.g. `lower("name") LIKE lower('%tea%')`. */
  fun interface PredicateProducer {
    fun produce(out: Appendable)
  }

  protected enum class ColumnType { TEXT, NUMERIC, OTHER }

  /** For each column that supports any of [operations], its predicates with the column's value of [values]. */
  open fun getPredicateProducers(columns: List<DasColumn>, values: Array<String>, operations: List<Operation>,
                                 dbms: Dbms, version: Version?): Map<DasColumn, List<PredicateProducer>> {
    val result = LinkedHashMap<DasColumn, List<PredicateProducer>>()
    columns.forEachIndexed { i, column ->
      val type = columnType(column)
      val predicates = operations.mapNotNull { producer(dbms, column, type, it, values[i]) }
      if (predicates.isNotEmpty()) result[column] = predicates
    }
    return result
  }

  protected open fun columnType(column: DasColumn): ColumnType {
    val name = (column.dasType.specification ?: "").lowercase()
    return when {
      listOf("char", "text", "clob", "string").any { it in name } -> ColumnType.TEXT
      listOf("int", "numeric", "decimal", "float", "double", "real", "number", "serial").any { it in name } -> ColumnType.NUMERIC
      else -> ColumnType.OTHER
    }
  }

  /** The predicate of [operation] on [column], or null when its type doesn't support it. */
  protected open fun producer(dbms: Dbms, column: DasColumn, type: ColumnType, operation: Operation, value: String): PredicateProducer? {
    val name = NamingServices.getNamingService(dbms).enquote(column.name, column.kind)
    return when {
      operation is LikeOperation && (type == ColumnType.TEXT || operation.isAnyType) -> {
        val subject = if (type == ColumnType.TEXT) name else "CAST($name AS VARCHAR(4000))"
        val literal = DbImplUtilCore.StringLiteralDecorator.valueOf(operation.type.name).decorate(value, dbms)
        if (operation.isMatchCase) Predicate("$subject LIKE $literal") else Predicate("lower($subject) LIKE lower($literal)")
      }
      operation == Operations.NUMERIC_EQUALITY_OPERATION && type == ColumnType.NUMERIC ->
        value.trim().toBigDecimalOrNull()?.let { Predicate("$name = ${it.toPlainString()}") }
      // The model keeps no full-text indexes, so no column offers a full-text search predicate.
      else -> null
    }
  }

  private data class Predicate(val text: String) : PredicateProducer {
    override fun produce(out: Appendable) {
      out.append(text)
    }
  }

  companion object {
    @JvmField
    val EP: DbmsExtension<OperationsHelper> = DbmsExtension("com.intellij.database.operationsHelper") { OperationsHelper() }

    /** Writes ` WHERE p1 OR p2 ...` for the predicates; nothing when there are none. */
    @JvmStatic
    fun appendPredicate(statement: Appendable, predicates: () -> Iterator<PredicateProducer>, insertNewLines: Boolean) {
      val list = predicates().asSequence().toList()
      if (list.isEmpty()) return
      statement.append(if (insertNewLines) "\nWHERE " else " WHERE ")
      DbImplUtil.composeWhereCondition(statement, list, "OR", insertNewLines)
    }
  }
}
