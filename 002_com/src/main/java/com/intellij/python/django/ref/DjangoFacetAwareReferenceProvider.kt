package com.intellij.python.django.ref

import com.intellij.psi.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.python.psi.PyStringLiteralExpression

/** Every Python string literal; each provider decides which ones it serves. */
val PY_STRING_PATTERN: ElementPattern<PyStringLiteralExpression> = ElementPattern(PyStringLiteralExpression::class.java)

/** Hands a string to [provider] only in a module with a Django facet. */
class DjangoFacetAwareReferenceProvider(private val provider: PsiReferenceProvider) : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
    if (DjangoFacet.isPresent(element)) provider.getReferencesByElement(element, context) else PsiReference.EMPTY_ARRAY
}
