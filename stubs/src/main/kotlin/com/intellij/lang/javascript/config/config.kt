// Stand-in for the host (JavaScript plug-in, module resolution): called members only.
package com.intellij.lang.javascript.config

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/** Where an import is resolved from. */
open class JSImportResolveContext

/** Resolves paths written directly as file references. */
interface JSDirectFileReferenceResolver

/** Gives resolvers for the path references it accepts (`com.intellij.lang.javascript.directFileReferenceResolverProvider`). */
interface JSDirectFileReferenceResolverProvider {
  fun accept(element: PsiElement): Boolean
  fun provideResolver(element: PsiElement, resolveContext: JSImportResolveContext): JSDirectFileReferenceResolver

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JSDirectFileReferenceResolverProvider> =
      ExtensionPointName.create("com.intellij.lang.javascript.directFileReferenceResolverProvider")
  }
}
