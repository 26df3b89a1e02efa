/*
 * Gives a URL-name string a DjangoNamedUrlReference, but only when it is the first positional
 * argument of a call to reverse, reverse_lazy, redirect or resolve_url.
 */
package com.intellij.python.django.ref

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext
import com.jetbrains.python.nameResolver.FQNamesProvider
import com.jetbrains.python.nameResolver.NameResolverTools
import com.jetbrains.python.psi.PyArgumentList
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyKeywordArgument
import com.jetbrains.python.psi.PyStringLiteralExpression

/**
 * The URL name that `reverse('book-detail')`, `reverse_lazy`, `redirect` and `resolve_url` take as
 * their first argument refers to the `name=` of its URL pattern.
 */
class DjangoNamedUrlReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val literal = element as? PyStringLiteralExpression ?: return PsiReference.EMPTY_ARRAY
    val call = (literal.parent as? PyArgumentList)?.parent as? PyCallExpression ?: return PsiReference.EMPTY_ARRAY
    // The check is by identity and skips keyword arguments. In reverse(viewname='x') or reverse(x,
    // 'y') the first positional argument is not this literal, so no reference is made.
    if (call.arguments.firstOrNull { it !is PyKeywordArgument } !== literal ||
        !NameResolverTools.isCalleeShortCut(call, UrlNameFunctions)) return PsiReference.EMPTY_ARRAY
    return arrayOf(DjangoNamedUrlReference(literal))
  }

  /**
   * These are the fully qualified names that the callee is matched against. Both the django.urls
   * and the django.urls.base paths are listed for reverse and reverse_lazy.
   */
  private object UrlNameFunctions : FQNamesProvider {
    override val names = arrayOf("django.urls.reverse", "django.urls.base.reverse", "django.urls.reverse_lazy",
                                 "django.urls.base.reverse_lazy", "django.shortcuts.redirect", "django.shortcuts.resolve_url")
  }
}
