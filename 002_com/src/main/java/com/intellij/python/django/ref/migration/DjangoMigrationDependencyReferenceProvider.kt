/*
 * Attaches references to the two strings of an (app label, migration name) tuple inside a
 * `dependencies` assignment within a class that inherits Django's migration base class. Each guard
 * returns no references as soon as the shape differs. The guards check for a Django facet, a
 * two-element tuple ancestor, an assignment named `dependencies` and an inheriting enclosing
 * class. The first tuple string gets an app reference. The second gets a migration file reference
 * that carries the first string's value, so it can resolve inside that app.
 */
package com.intellij.python.django.ref.migration

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.findParentOfType
import com.intellij.util.ProcessingContext
import com.jetbrains.django.DjangoFQNamesProvider
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.python.extensions.inherits
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.PyTupleExpression
import com.jetbrains.python.psi.types.TypeEvalContext

internal class DjangoMigrationDependencyReferenceProvider : PsiReferenceProvider() {

  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    // Checked first so projects without Django skip the PSI walk entirely.
    if (!DjangoFacet.isPresent(element)) return PsiReference.EMPTY_ARRAY
    val stringLiteralExpression = element as? PyStringLiteralExpression ?: return PsiReference.EMPTY_ARRAY

    // Each entry of `dependencies` in a Migration class is an (app label, migration name) tuple
    val tupleExpression = stringLiteralExpression.findParentOfType<PyTupleExpression>()
                            ?.takeIf { it.elements.size == ELEMENTS_IN_DEPENDENCIES_TUPLE }
                          ?: return PsiReference.EMPTY_ARRAY

    // The tuple may sit anywhere below the assignment, for example inside the list in
    // `dependencies = [("blog", "0001_initial")]`.
    val dependenciesAssignmentStatement = tupleExpression.findParentOfType<PyAssignmentStatement>()
                                            ?.takeIf { it.isAssignmentTo("dependencies") }
                                          ?: return PsiReference.EMPTY_ARRAY

    // Strict search from the assignment, so only a class enclosing the statement counts.
    val migrationClass = PsiTreeUtil.getParentOfType(dependenciesAssignmentStatement, PyClass::class.java, true)
                           ?.takeIf {
                            // Inheritance is checked with a code-analysis type context for the
                            // literal's file.
                            it.inherits(TypeEvalContext.codeAnalysis(element.project, element.containingFile), DjangoFQNamesProvider.MIGRATION_CLASS)
                           }
                         ?: return PsiReference.EMPTY_ARRAY

    // If either tuple slot is not a plain string literal, for example a variable, the whole tuple
    // gets no references.
    val appLabelStringLiteralExpression = tupleExpression.firstChild as? PyStringLiteralExpression ?: return PsiReference.EMPTY_ARRAY
    val migrationFileStringLiteralExpression  = tupleExpression.children[1] as? PyStringLiteralExpression ?: return PsiReference.EMPTY_ARRAY

    // For ("blog", "0001_initial"), "blog" gets an app reference and "0001_initial" gets a file
    // reference bound to "blog". Any other string under the tuple, such as one nested in a call,
    // matches neither slot and gets none.
    return when (element) {
      appLabelStringLiteralExpression -> arrayOf(DjangoMigrationAppReference(stringLiteralExpression))
      migrationFileStringLiteralExpression -> {
        arrayOf(DjangoMigrationFileReference(
          stringLiteralExpression, appLabelStringLiteralExpression.stringValue))
      }
      else -> arrayOf()
    }
  }

  companion object {
    private const val ELEMENTS_IN_DEPENDENCIES_TUPLE = 2
  }
}
