// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang

abstract class Language(val id: String, val baseLanguage: Language? = null, vararg val extensions: String) {
  init {
    all += this
  }

  /** Whether this is [other] or one of its dialects. */
  fun isKindOf(other: Language): Boolean = this === other || baseLanguage?.isKindOf(other) == true

  override fun toString(): String = "Language($id)"

  companion object {
    private val all = java.util.concurrent.CopyOnWriteArrayList<Language>()
    /** The languages the host carries itself. */
    private val builtIn by lazy { listOf(com.intellij.lang.css.CSSLanguage, com.intellij.lang.html.HTMLLanguage, com.intellij.lang.javascript.JavascriptLanguage) }

    /** The languages of files named like [fileName], by extension. */
    @JvmStatic
    fun findByFileName(fileName: String): List<Language> = (builtIn + all).distinct().filter { fileName.substringAfterLast('.', "").lowercase() in it.extensions }
  }
}
