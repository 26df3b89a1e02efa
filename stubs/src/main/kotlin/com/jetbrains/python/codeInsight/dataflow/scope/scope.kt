// Stand-in for the host (Python plug-in, scopes): called members only.
package com.jetbrains.python.codeInsight.dataflow.scope

import com.intellij.psi.PsiElement
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner

object ScopeUtil {
  /** The nearest scope owner above [element] (not the element itself). */
  @JvmStatic
  fun getScopeOwner(element: PsiElement?): ScopeOwner? {
    var current = element?.parent
    while (current != null && current !is ScopeOwner) current = current.parent
    return current as? ScopeOwner
  }
}
