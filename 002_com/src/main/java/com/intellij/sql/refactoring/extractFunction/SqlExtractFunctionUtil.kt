/*
 * The tags that Extract Function puts on references while it copies the selected expression, and
 * the walk over the references of an expression.
 */
package com.intellij.sql.refactoring.extractFunction

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlType

/** What a reference of the original expression resolved to, carried by its copy. */
class RefInfo(val definition: PsiNamedElement, val originalExpression: SqlReferenceExpression, val sqlType: SqlType)

val REF_INFO: Key<RefInfo> = Key.create("sql.extract.function.ref.info")

/** Marks a reference of the extracted expression as an occurrence of that parameter. */
val PARAM_OCCURRENCE: Key<SqlExtractableParameterInfo> = Key.create("sql.extract.function.param.occurrence")

/** Calls [processor] for every reference in this expression, itself included, outer ones first. */
fun SqlExpression.processReferences(processor: (SqlReferenceExpression) -> Unit) {
  fun walk(element: PsiElement) {
    if (element is SqlReferenceExpression) processor(element)
    element.children.forEach(::walk)
  }
  walk(this)
}
