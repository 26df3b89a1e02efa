// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.scope

import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveState

fun interface PsiScopeProcessor {
  fun execute(element: PsiElement, state: ResolveState): Boolean
}
