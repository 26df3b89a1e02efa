/*
 * Resolves the migration-name string of a dependency tuple to a migration module of the app named
 * by a fixed label. resolve builds the qualified name app.migrations.name. getVariants lists the
 * Python files in the app's migrations package whose top-level `Migration` class inherits Django's
 * migration base class. Completion and rename both work on file names without the ".py" suffix,
 * matching the form stored in the literal.
 */
package com.intellij.python.django.ref.migration

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.python.django.util.DjangoUtil
import com.jetbrains.django.DjangoFQNamesProvider
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.python.extensions.inherits
import com.jetbrains.python.psi.PsiReferenceEx
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.resolve.PyResolveImportUtil
import com.jetbrains.python.psi.types.TypeEvalContext

/**
 * appLabel is the value of the tuple's first string, captured when the reference is created rather
 * than read again on each resolve.
 */
class DjangoMigrationFileReference(element: PyStringLiteralExpression, private val appLabel: String) :
  PsiReferenceBase<PyStringLiteralExpression>(element), PsiReferenceEx {
  override fun resolve(): PsiElement? {
    val module = ModuleUtilCore.findModuleForPsiElement(element)

    val appQName = DjangoUtil.appLabelToQName(module, appLabel) ?: return null
    // A name containing a dot, such as "0001_initial.py", is rejected outright, because it would
    // otherwise be appended as a single name component.
    val migrationName = element.stringValue.takeIf { !it.contains('.') } ?: return null
    return PyResolveImportUtil.resolveQualifiedName(
      appQName.append("migrations").append(migrationName), PyResolveImportUtil.fromModule(module!!)).firstOrNull()
  }

  override fun getUnresolvedHighlightSeverity(context: TypeEvalContext?): HighlightSeverity = HighlightSeverity.WARNING

  override fun getUnresolvedDescription(): String =
    DjangoBundle.message("django.migration.dependency.migration.file.reference.not.found", element.stringValue)

  override fun getVariants(): Array<Any> {
    val module = ModuleUtilCore.findModuleForPsiElement(element)
    val appQName = DjangoUtil.appLabelToQName(module, appLabel) ?: return emptyArray()
    return PyResolveImportUtil
             .resolveQualifiedName(appQName.append("migrations"), PyResolveImportUtil.fromModule(module!!))
             .firstOrNull().let { it as? PsiDirectory }
             ?.files
             ?.asSequence()
             ?.filterIsInstance<PyFile>()
             ?.filter { it.findTopLevelClass("Migration")?.inherits(TypeEvalContext.codeAnalysis(element.project, element.containingFile), DjangoFQNamesProvider.MIGRATION_CLASS) == true }
             ?.map { LookupElementBuilder.create(it, it.name.removeSuffix(".py")) }
             ?.toList()
             ?.toTypedArray()
           ?: emptyArray()
  }

  /**
   * When the target file is renamed to "0003_x.py", the literal is rewritten as "0003_x", keeping
   * the suffix-free form that resolve() accepts.
   */
  override fun handleElementRename(newElementName: String): PsiElement = super.handleElementRename(newElementName.removeSuffix(".py"))
}
