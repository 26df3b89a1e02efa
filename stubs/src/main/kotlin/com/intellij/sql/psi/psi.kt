// Stand-in for the host (SQL language plug-in, PSI): called members only.
package com.intellij.sql.psi

import com.intellij.psi.PsiElement

/** The SQL type of an expression. */
interface SqlType

interface SqlElement : PsiElement

interface SqlExpression : SqlElement {
  val sqlType: SqlType
}

interface SqlReferenceExpression : SqlExpression {
  fun resolve(): PsiElement?
}
