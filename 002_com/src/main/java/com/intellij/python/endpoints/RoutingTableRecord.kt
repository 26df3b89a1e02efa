/*
 * Stores one routing-table entry: a path that leads on to the next router, plus two optional smart
 * pointers to elements.
 */
package com.intellij.python.endpoints

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class RoutingTableRecord(
  override val pointer: SmartPsiElementPointer<PsiElement>?,
  val referencePointer: SmartPsiElementPointer<PsiElement>?,
  override val path: String,
  val nextRouter: HttpRouter
) : PathElement
