/*
 * Works out which references inside a selected SQL expression must become parameters when that
 * expression is moved into a function. The init block first tags each resolved reference in the
 * original expression. It then copies the expression into a fragment whose context is the
 * container, and reads the tags back on the copy. The copy is kept as virtualExpression with its
 * parameter occurrences marked, and parameterInfos holds one entry per distinct key.
 */
package com.intellij.sql.refactoring.extractFunction

import com.intellij.database.model.DasArgument
import com.intellij.database.model.ObjectKind
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiNamedElement
import com.intellij.sql.SqlNamesGenerator
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlExpressionList
import com.intellij.sql.psi.SqlPsiFacade
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlNamedParameterValueExpression
import com.intellij.sql.slicer.findParameterDefinition

class SqlExtractableCodeInfo(
  val originalExpression: SqlExpression,
  val container: SqlElement
) {
  val project: Project = container.project
  val dialect: SqlLanguageDialectEx = SqlImplUtil.getSqlDialectSafe(container)
  val parameterInfos: Collection<SqlExtractableParameterInfo>
  val virtualExpression: SqlExpression

  init {
    // Remember what each reference points to before the expression is copied
    originalExpression.processReferences {
      val definition = it.resolve() as? PsiNamedElement ?: return@processReferences
      it.putCopyableUserData(REF_INFO, RefInfo(definition, it, it.sqlType))
    }
    val parameterInfoMap = mutableMapOf<Any, SqlExtractableParameterInfo>()
    val usedNames = mutableSetOf<String>()
    val psiFacade = SqlPsiFacade.getInstance(project)
    // The placeholder "1" is swapped for the selected expression, and the result of replace is
    // used as the copy; the tags from the first pass are read back from it.
    virtualExpression =
      psiFacade.createExpressionFragment(dialect, null, null, "1", false)
        .apply { context = container }.firstChild.replace(originalExpression) as SqlExpression
    virtualExpression.processReferences {
      val refInfo = it.getCopyableUserData(REF_INFO) ?: return@processReferences
      // The tag is cleared so it does not travel into any later copy of this expression.
      it.putCopyableUserData(REF_INFO, null)

      val name = refInfo.definition.name ?: return@processReferences
      val uniqueName = SqlNamesGenerator.suggestUniqueName(name, usedNames)
      usedNames += uniqueName

      when {
        // A reference needs a parameter when it names a column, or when in the copy it no longer
        // resolves to the definition it had in the original.
        it.referenceElementType.targetKind == ObjectKind.COLUMN || it.resolve() != refInfo.definition -> {
          val key = computeParameterKey(refInfo.originalExpression) ?: return@processReferences
          val direction = detectArgumentDirection(refInfo.originalExpression)
          it.putCopyableUserData(PARAM_OCCURRENCE,
                                 parameterInfoMap.getOrPut(key) {
                                   SqlOriginalParameterInfo(uniqueName, refInfo.definition, refInfo.originalExpression, refInfo.sqlType,
                                                            direction)
                                 })
        }
      }
    }
    parameterInfos = parameterInfoMap.values.toList()
  }

  /**
   * Only a reference used as a named parameter value or inside an expression list takes the
   * direction of the parameter definition found for it; everything else, and a missing definition,
   * gives IN.
   */
  private fun detectArgumentDirection(expression: SqlExpression): DasArgument.Direction {
    if (expression !is SqlReferenceExpression) return DasArgument.Direction.IN
    when (expression.parent) {
      is SqlNamedParameterValueExpression, is SqlExpressionList -> {
      }
      else -> return DasArgument.Direction.IN
    }
    return findParameterDefinition(expression, false)?.argumentDirection ?: DasArgument.Direction.IN
  }

  /**
   * A reference with no qualifier, or with a reference qualifier, is keyed by its first resolved
   * target, and a null key skips it; any other qualifier keys the reference by itself.
   */
  private fun computeParameterKey(expression: SqlReferenceExpression): Any? {
    if (expression.qualifierExpression is SqlReferenceExpression?) {
      return SqlImplUtil.resolveQualified(expression).firstOrNull()
    }
    return expression
  }
}
