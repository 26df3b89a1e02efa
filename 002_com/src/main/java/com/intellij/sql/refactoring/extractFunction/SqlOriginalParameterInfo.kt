/*
 * Holds the parameter details gathered from the original expression as fixed values, one instance
 * for each distinct key found.
 */
package com.intellij.sql.refactoring.extractFunction

import com.intellij.database.model.DasArgument
import com.intellij.psi.PsiNamedElement
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlType

internal class SqlOriginalParameterInfo(
  override val name: String,
  override val target: PsiNamedElement,
  override val originalExpression: SqlReferenceExpression,
  override val sqlType: SqlType,
  override val direction: DasArgument.Direction
) : SqlExtractableParameterInfo {
  /**
   * Returns this instance itself, since it already is the original description of the parameter.
   */
  override val original: SqlOriginalParameterInfo
    get() = this
}
