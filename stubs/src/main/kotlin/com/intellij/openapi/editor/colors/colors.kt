// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.colors

/** The name of a text style that colour schemes define; [fallbackAttributeKey] is used where a scheme has none. */
class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
  override fun toString(): String = externalName

  companion object {
    @JvmStatic
    @JvmOverloads
    fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null): TextAttributesKey =
      TextAttributesKey(externalName, fallbackAttributeKey)
  }
}
