package com.intellij.python.endpoints

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.annotations.ApiStatus

/** An endpoint handler of a router: the path it adds and the HTTP methods it serves. */
@ApiStatus.Internal
data class HttpEndpointHandler(
  override val pointer: SmartPsiElementPointer<PsiElement>?,
  val tailPath: String,
  val httpMethods: Collection<String>,
) : PathElement {
  override val path: String
    get() = tailPath
}
