package com.intellij.python.endpoints

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class HttpRouter(
  override val pointer: SmartPsiElementPointer<PsiElement>?,
  val qualifiedName: String,
  val title: String,
  val root: Boolean,
  val defaultMountPath: String,
  val prefixPath: String,
  val routingTable: MutableList<RoutingTableRecord> = mutableListOf(),
  val endpointHandlers: MutableList<HttpEndpointHandler> = mutableListOf(),
) : PathElement {
  /**
   * The path exposes prefixPath alone; defaultMountPath is kept separate.
   */
  override val path: String
    get() = prefixPath

  /**
   * Routers whose qualified name ends in a numeric segment get no gutter actions, even when their
   * pointer still resolves.
   */
  override fun hasGutterActions(): Boolean =
    !(qualifiedName.matches(STUB_ELEMENT_REGEX)) && super.hasGutterActions()

  // Routers may mount each other in a cycle (a urls.py that includes itself): a router is equal to
  // itself only, so hashing it never walks its routing table.
  override fun equals(other: Any?): Boolean = this === other
  override fun hashCode(): Int = System.identityHashCode(this)

  companion object {
    // Matches qualified names ending in a numeric segment, e.g. "module.0"
    val STUB_ELEMENT_REGEX = Regex("^.*\\.\\d+$")
  }
}
