/*
 * Supplies a Next.js-specific direct file reference resolver for XML attribute values, handing the
 * element and import context to NextJsDirectFileReferenceResolver.
 */
package com.intellij.lang.javascript.frameworks.nextjs.references

import com.intellij.lang.javascript.config.JSDirectFileReferenceResolver
import com.intellij.lang.javascript.config.JSDirectFileReferenceResolverProvider
import com.intellij.lang.javascript.config.JSImportResolveContext
import com.intellij.lang.javascript.frameworks.nextjs.isNextJsContext
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttributeValue

class NextJsPathReferenceResolverProvider : JSDirectFileReferenceResolverProvider {
  /**
   * Only XML attribute values inside a Next.js context qualify; any other element is rejected.
   */
  override fun accept(element: PsiElement): Boolean =
    element is XmlAttributeValue && isNextJsContext(element)

  /**
   * Creates a new resolver on every call, passing the element and resolve context through
   * unchanged.
   */
  override fun provideResolver(
    element: PsiElement,
    resolveContext: JSImportResolveContext,
  ): JSDirectFileReferenceResolver = NextJsDirectFileReferenceResolver(element, resolveContext)

}
