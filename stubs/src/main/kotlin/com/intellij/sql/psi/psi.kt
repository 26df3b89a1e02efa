// Stand-in for the host (SQL language plug-in, PSI): called members only.
package com.intellij.sql.psi

import com.intellij.database.model.ObjectKind
import com.intellij.pom.PomTarget
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.containers.JBIterable

object SqlLanguage : com.intellij.lang.Language("SQL")

/** The SQL type of an expression. */
interface SqlType

/** The type of a query or a DML target: its columns in order. */
interface SqlTableType : SqlType {
  val columnCount: Int
  fun getColumnElement(i: Int): PsiElement?
  /** The element the column's value comes from (a select item). */
  fun getImmediateSourceColumnElement(i: Int): PsiElement?
}

interface SqlElement : PsiElement {
  /** User data that copies of the element take along. */
  override fun <T> getCopyableUserData(key: com.intellij.openapi.util.Key<T>): T?
  override fun <T> putCopyableUserData(key: com.intellij.openapi.util.Key<T>, value: T?)
}

interface SqlFile : PsiFile, SqlElement

interface SqlExpression : SqlElement {
  val sqlType: SqlType
}

/** What kind of object a reference names. */
class SqlReferenceElementType(val targetKind: ObjectKind)

interface SqlReferenceExpression : SqlExpression {
  fun resolve(): PsiElement?
  val referenceElementType: SqlReferenceElementType
  val qualifierExpression: SqlExpression?
}

/** Comma-separated expressions, such as a VALUES row. */
interface SqlExpressionList : SqlExpression
interface SqlParenthesizedExpression : SqlExpression
interface SqlValuesExpression : SqlExpression {
  /** The rows. */
  val expressions: JBIterable<SqlExpression>
}
interface SqlSelectClause : SqlElement
interface SqlQueryExpression : SqlExpression {
  val selectClause: SqlSelectClause?
}
interface SqlReferenceList : SqlElement {
  val referenceList: List<SqlReferenceExpression>
}
interface SqlTableColumnsList : SqlElement
interface SqlDmlInstruction : SqlElement {
  val targetType: SqlTableType
}
interface SqlInsertDmlInstruction : SqlDmlInstruction {
  val queryExpression: SqlQueryExpression?
}
interface SqlInsertStatement : SqlElement

/** Makes SQL PSI from text. */
class SqlPsiFacade private constructor(private val project: com.intellij.openapi.project.Project) {
  /** A fragment holding the one expression [text]; its names resolve from the fragment's context. */
  fun createExpressionFragment(dialect: com.intellij.sql.dialects.SqlLanguageDialectEx, context: PsiElement?, type: SqlType?, text: String, physical: Boolean): com.intellij.sql.psi.impl.SqlExpressionCodeFragment =
    com.intellij.sql.psi.impl.SqlExpressionCodeFragment(project, text, dialect).also { it.context = context }

  companion object {
    @JvmStatic fun getInstance(project: com.intellij.openapi.project.Project): SqlPsiFacade = SqlPsiFacade(project)
  }
}

/** A target made up by the language rather than written, shown at its [context]. */
interface SqlImplicitTarget : PomTarget {
  val context: PsiElement?
}
