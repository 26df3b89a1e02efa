/*
 * Sealed base for routable path parts: gutter actions are offered only while the pointer still
 * resolves.
 */
package com.intellij.python.endpoints

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

sealed interface PathElement : SupportsGutterActions {

  val path: String

  val pointer: SmartPsiElementPointer<PsiElement>?

  override fun hasGutterActions(): Boolean {
    return pointer?.element != null
  }
}
