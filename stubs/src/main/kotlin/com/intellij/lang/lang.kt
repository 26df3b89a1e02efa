// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang

abstract class Language(val id: String) {
  override fun toString(): String = "Language($id)"

  companion object {
    /** The language of elements that name none. */
    @JvmField val ANY: Language = object : Language("") {}
  }
}

/** A node of a syntax tree below PSI. */
interface ASTNode
