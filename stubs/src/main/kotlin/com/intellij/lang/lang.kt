// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

/** A language, known by its id once created; a dialect names its base language. */
open class Language protected constructor(val baseLanguage: Language?, val id: String) {
  protected constructor(id: String) : this(null, id)

  init {
    registered.putIfAbsent(id, this)
  }

  fun isKindOf(another: Language): Boolean = generateSequence(this) { it.baseLanguage }.any { it == another }

  override fun toString(): String = "Language($id)"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
  }
}
