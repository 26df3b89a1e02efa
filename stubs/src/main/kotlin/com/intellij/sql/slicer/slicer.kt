// Stand-in for the host (SQL language plug-in, data-flow slicer): called members only.
package com.intellij.sql.slicer

import com.intellij.database.model.DasArgument
import com.intellij.sql.psi.SqlReferenceExpression

/** The routine parameter [ref] names, if it names one. */
fun findParameterDefinition(ref: SqlReferenceExpression, strict: Boolean): DasArgument? = ref.resolve() as? DasArgument
