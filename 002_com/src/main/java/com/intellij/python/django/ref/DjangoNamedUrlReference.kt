/*
 * Links a Python string literal holding a Django URL name to the name expression of the matching
 * URL in the literal's module. It also offers every URL name of that module as a completion
 * variant. Both lookups are skipped when the optional validator rejects the literal or the literal
 * has no module.
 */
package com.intellij.python.django.ref

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.resolve.ResolveCache
import com.jetbrains.django.model.modelApi.DjangoUrlModel
import com.jetbrains.python.PyStringLiteralReference
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.StringLiteralExpression

/**
 * Soft reference to a URL by its name; resolves to the URL name expression
 * and offers the names of all URLs of the module as variants.
 */
internal class DjangoNamedUrlReference(private val literalExpression: StringLiteralExpression,
                              private val validator: ((StringLiteralExpression) -> Boolean)? = null) :
  PyStringLiteralReference(literalExpression), ResolveCache.AbstractResolver<DjangoNamedUrlReference, PsiElement> {

  /**
   * Called by ResolveCache as the resolver; returns null when the literal has no module or no URL
   * has that name.
   */
  override fun resolve(ref: DjangoNamedUrlReference, incompleteCode: Boolean): PyExpression? {
    val module = module() ?: return null
    val name = literalExpression.stringValue
    return DjangoUrlModel.getUrlByName(module, name)?.urlNameExpression
  }

  override fun resolve(): PsiElement? {
    // Passes this object both as the reference and as its own resolver, so repeated resolves use
    // the cached result.
    return if (isValid()) ResolveCache.getInstance(element.project).resolveWithCaching(this, this, false, false) else null
  }

  override fun getVariants(): Array<out Any> {
    if (isValid()) {
      // Gathers the names of every URL in the module; a literal outside any module yields no
      // variants.
      val urlTemplates = module()?.let { DjangoUrlModel.getAllUrls(it, null) } ?: return arrayOf()
      return urlTemplates.flatMap { it.urlNames }.toTypedArray()
    }
    return arrayOf()
  }

  /**
   * With no validator every literal is valid, and a rejected literal neither resolves nor offers
   * variants.
   */
  private fun isValid() = validator == null || validator.invoke(literalExpression)

  private fun module(): Module? = ModuleUtilCore.findModuleForPsiElement(element)

  /**
   * Soft, so a name that does not resolve is not reported as an unresolved reference.
   */
  override fun isSoft() = true
}
