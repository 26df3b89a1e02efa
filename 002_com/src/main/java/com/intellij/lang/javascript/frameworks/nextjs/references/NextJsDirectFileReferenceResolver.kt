package com.intellij.lang.javascript.frameworks.nextjs.references

import com.intellij.lang.javascript.config.JSDirectFileReferenceResolver
import com.intellij.lang.javascript.config.JSImportResolveContext
import com.intellij.psi.PsiElement

/** Resolves the paths of a Next.js attribute value [element] in [resolveContext]. */
class NextJsDirectFileReferenceResolver(val element: PsiElement, val resolveContext: JSImportResolveContext) : JSDirectFileReferenceResolver
