/*
 * Describes one parameter of an extracted function: its suggested name, resolved target, source
 * reference, SQL type and argument direction.
 */
package com.intellij.sql.refactoring.extractFunction

import com.intellij.database.model.DasArgument
import com.intellij.psi.PsiNamedElement
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlType

interface SqlExtractableParameterInfo {
  val original: SqlExtractableParameterInfo

  /** Suggested name of the parameter. */
  val name: String

  val target: PsiNamedElement
  val originalExpression: SqlReferenceExpression
  val sqlType: SqlType
  val direction: DasArgument.Direction
}
