// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

/** A language, optionally a dialect of [baseLanguage]; each id is registered once. */
open class Language(val baseLanguage: Language?, val id: String) {
  constructor(id: String) : this(null, id)

  init {
    registered.putIfAbsent(id, this)
  }

  val displayName: String get() = id
  /** The extensions of the files in this language. */
  open val extensions: List<String> get() = emptyList()

  /** True for this language and for every language it is a dialect of. */
  fun isKindOf(another: Language): Boolean = this == another || baseLanguage?.isKindOf(another) == true

  override fun toString(): String = "Language($id)"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    /** The languages the host carries itself. */
    private val builtIn by lazy { listOf(com.intellij.lang.css.CSSLanguage, com.intellij.lang.html.HTMLLanguage, com.intellij.lang.javascript.JavascriptLanguage) }

    /** The languages of files named like [fileName], by extension. */
    @JvmStatic
    fun findByFileName(fileName: String): List<Language> =
      (builtIn + registered.values).distinct().filter { fileName.substringAfterLast('.', "").lowercase() in it.extensions }

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
  }
}
