/*
 * Turns the app label in a migration dependency string literal into a reference. resolve maps the
 * label, through the literal's module, to a qualified name and keeps the first import target.
 * getVariants offers every installed app label for completion. A label that does not resolve is
 * shown as a warning whose message quotes the literal's value.
 */
package com.intellij.python.django.ref.migration

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.python.django.util.DjangoUtil
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.python.psi.PsiReferenceEx
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.resolve.PyResolveImportUtil
import com.jetbrains.python.psi.types.TypeEvalContext

class DjangoMigrationAppReference(element: PyStringLiteralExpression) : PsiReferenceBase<PyStringLiteralExpression>(element), PsiReferenceEx {
  override fun resolve(): PsiElement? {
    // With no module for the literal, nothing resolves and the unresolved-warning path applies.
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return null
    val appQName = DjangoUtil.appLabelToQName(module, element.stringValue) ?: return null
    // A qualified name can resolve to several targets, such as a package present in more than one
    // root, and only the first is used.
    return PyResolveImportUtil.resolveQualifiedName(appQName, PyResolveImportUtil.fromModule(module)).firstOrNull()
  }

  override fun getUnresolvedHighlightSeverity(context: TypeEvalContext?): HighlightSeverity = HighlightSeverity.WARNING

  override fun getUnresolvedDescription(): String =
    DjangoBundle.message("django.migration.dependency.app.reference.not.found", element.stringValue)

  override fun getVariants(): Array<Any> {
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return emptyArray()
    // Completion works from installed app labels, not from resolved packages, so it offers labels
    // that resolve() would map through the same helper.
    return DjangoUtil.getInstalledAppLabels(module)
      .map(LookupElementBuilder::create)
      .toTypedArray()
  }
}
