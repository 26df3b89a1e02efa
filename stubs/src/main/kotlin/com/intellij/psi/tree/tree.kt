// Stand-in for the host (IDE platform): called members only.
package com.intellij.psi.tree

import com.intellij.lang.Language

/** A kind of token or tree node. */
open class IElementType(val debugName: String, val language: Language?) {
  override fun toString(): String = debugName
}
