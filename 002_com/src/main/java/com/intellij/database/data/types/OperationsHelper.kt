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

  /** By the whole type name, its length or precision and signedness aside; arrays and other types are OTHER. */
  protected open fun columnType(column: DasColumn): ColumnType {
    val name = (column.dasType.specification ?: "").lowercase().replace(Regex("""\(.*?\)|\s+(unsigned|signed|zerofill)\b"""), "").trim()
    return when {
      TEXT_TYPES.matches(name) -> ColumnType.TEXT
      NUMERIC_TYPES.matches(name) -> ColumnType.NUMERIC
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
      else -> null
    }
  }

  protected data class Predicate(val text: String) : PredicateProducer {
    override fun produce(out: Appendable) {
      out.append(text)
    }
  }

  companion object {
    private val TEXT_TYPES = Regex("n?(var)?char(acter)?( varying)?|n?varchar2|bpchar|national char(acter)?( varying)?|(tiny|medium|long|n|ci)?text|n?clob|string|fixedstring")
    private val NUMERIC_TYPES =
      Regex("u?int(eger|[0-9]+)?|(tiny|small|medium|big)int|numeric|decimal|dec|number|float[0-9]*|double( precision)?|real|(small|big)?serial[0-9]?")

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
