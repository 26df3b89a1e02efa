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

  /** True for this language and for every language it is a dialect of. */
  fun isKindOf(another: Language): Boolean = this == another || baseLanguage?.isKindOf(another) == true

  override fun toString(): String = "Language($id)"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
  }
}
