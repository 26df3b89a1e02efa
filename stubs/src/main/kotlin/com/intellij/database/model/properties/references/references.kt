// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model.properties.references

import com.intellij.database.model.DasObject
import com.intellij.database.model.properties.BasicReference

/** A reference by the target's name. */
class BasicNameReference(override val names: List<String>) : BasicReference {
  override fun equals(other: Any?): Boolean = other is BasicNameReference && other.names == names
  override fun hashCode(): Int = names.hashCode()

  companion object {
    @JvmStatic fun create(target: DasObject): BasicNameReference = BasicNameReference(listOf(target.name))
  }
}

object BasicParentReference {
  /** Reads "a.b" (names quoted as [ns] quotes them) into a reference to b in a, with the tokens of [lexer]. */
  @JvmStatic
  fun parseRef(text: String, ns: com.intellij.database.script.generator.NamingService, lexer: com.intellij.lexer.Lexer): BasicReference {
    val names = mutableListOf<String>()
    lexer.start(text)
    while (lexer.tokenType != null) {
      val t = lexer.tokenText.trim()
      if (t.isNotEmpty() && t != ".") names += ns.unquote(t)
      lexer.advance()
    }
    return BasicNameReference(names.asReversed())
  }
}
