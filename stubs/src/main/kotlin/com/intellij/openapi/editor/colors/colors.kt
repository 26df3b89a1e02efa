// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.editor.colors

/** The name of a text style that colour schemes define. */
class TextAttributesKey private constructor(val externalName: String) {
  override fun toString(): String = externalName

  companion object {
    @JvmStatic
    @JvmOverloads
    fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey? = null): TextAttributesKey =
      TextAttributesKey(externalName)
  }
}

enum class EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC }

/** The keys of the editor's own colours. */
object EditorColors {
  @JvmField val REFERENCE_HYPERLINK_COLOR: TextAttributesKey = TextAttributesKey.createTextAttributesKey("CTRL_CLICKABLE")
}

/** A colour scheme: the attributes set for each key (a new, empty one where none is set) and its fonts. */
class EditorColorsScheme {
  private val attributes = java.util.concurrent.ConcurrentHashMap<String, com.intellij.openapi.editor.markup.TextAttributes>()

  fun getAttributes(key: TextAttributesKey): com.intellij.openapi.editor.markup.TextAttributes =
    attributes.computeIfAbsent(key.externalName) { com.intellij.openapi.editor.markup.TextAttributes() }

  fun getFont(type: EditorFontType): java.awt.Font = java.awt.Font(java.awt.Font.MONOSPACED, type.ordinal, 13)
}

/** The colour schemes; one global scheme, light unless `-Dhost.editor.dark=true`. */
class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = EditorColorsScheme()
  val isDarkEditor: Boolean get() = System.getProperty("host.editor.dark") == "true"

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic
    fun getInstance(): EditorColorsManager = instance
  }
}
