package com.intellij.sql

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.sql.dialects.functions.SqlFunctionsUtil
import com.intellij.sql.psi.SqlDmlInstruction
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlExpressionList
import com.intellij.sql.psi.SqlParenthesizedExpression
import com.intellij.sql.psi.SqlValuesExpression
import com.intellij.sql.psi.impl.SqlImplUtil

/** Matches the values of an INSERT ... VALUES row to the columns of the INSERT's target. */
object SqlValuesParameterInfoHandler {
  /** The VALUES row that holds [element], or null outside a row. */
  @JvmStatic
  fun findExpressions(element: PsiElement): SqlExpressionList? {
    var e: PsiElement? = element
    while (e != null && e !is SqlValuesExpression) {
      if (e is SqlExpressionList && e.parent is SqlValuesExpression) return e
      e = e.parent
    }
    return null
  }

  /** The index of the value at [offset] (commas before it), or -1 when [offset] is not inside the row's parentheses. */
  @JvmStatic
  fun getCurrentParameterIndex(list: SqlExpressionList, offset: Int): Int {
    val range = list.textRange
    if (offset <= range.startOffset || offset >= range.endOffset) return -1
    return SqlImplUtil.sqlChildren(list).count { it.text == "," && it.textRange.endOffset <= offset }
  }

  /** The column lists the row can be matched to: the target's columns. */
  @JvmStatic
  fun getLists(row: SqlParenthesizedExpression): Array<SqlFunctionsUtil.ExpressionList> {
    val dml = PsiTreeUtil.getParentOfType(row, SqlDmlInstruction::class.java) ?: return emptyArray()
    return arrayOf(ValuesList(row, dml))
  }

  private class ValuesList(private val row: SqlParenthesizedExpression, private val dml: SqlDmlInstruction) : SqlFunctionsUtil.ExpressionList {
    private val values: List<PsiElement>
      get() = SqlImplUtil.sqlChildren(row).filter { it is SqlExpression || it is PsiErrorElement }.toList()

    override fun isValid(): Boolean = row.isValid && dml.isValid

    /** Every value has a column. */
    override fun isMatched(): Boolean = values.size <= dml.targetType.columnCount

    override fun processArgumentTypes(processor: SqlFunctionsUtil.ArgumentProcessor) {
      val type = dml.targetType
      values.take(type.columnCount).forEachIndexed { i, value ->
        val column = type.getColumnElement(i)
        processor.process(value, (column as? PsiNamedElement)?.name ?: column?.text, (value as? SqlExpression)?.sqlType)
      }
    }
  }
}
