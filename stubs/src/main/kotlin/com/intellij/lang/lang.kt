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

    /** The language of elements that name none. */
    @JvmField val ANY: Language = object : Language("") {}

    /** The languages the host carries itself. */
    private val builtIn by lazy {
      listOf(com.intellij.lang.css.CSSLanguage, com.intellij.lang.html.HTMLLanguage, com.intellij.lang.javascript.JavascriptLanguage, com.jetbrains.python.PythonLanguage,
             com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage)
    }

    /** The languages of files named like [fileName], by extension. */
    @JvmStatic
    fun findByFileName(fileName: String): List<Language> =
      (builtIn + registered.values).distinct().filter { fileName.substringAfterLast('.', "").lowercase() in it.extensions }

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
  }
}

/** A node of a syntax tree below PSI. */
interface ASTNode {
  val elementType: com.intellij.psi.tree.IElementType
}

/**
 * Per-language extensions: those registered under [epName] with a `language` attribute, then the
 * host's own [builtIn] ones; a dialect without its own gets its base language's.
 */
open class LanguageExtension<T : Any>(private val epName: String, private val builtIn: Map<String, T> = emptyMap()) {
  private val created = ConcurrentHashMap<String, List<T>>()

  /** Null (as the host's Java signature allows) when neither the language nor its bases have one. */
  @Suppress("UNCHECKED_CAST")
  fun forLanguage(language: Language): T = find(language) ?: null as T

  internal fun find(language: Language): T? {
    var current: Language? = language
    while (current != null) {
      val id = current.id
      val list = created.computeIfAbsent(id) {
        @Suppress("UNCHECKED_CAST")
        standin.host.PluginRegistry.extensionsOf(epName).filter { it.attributes["language"] == id }
          .map { standin.host.PluginRegistry.instantiate(it, null) as T } + listOfNotNull(builtIn[id])
      }
      list.firstOrNull()?.let { return it }
      current = current.baseLanguage
    }
    return null
  }
}

/** What the host needs to parse a language: here only its lexer. */
interface ParserDefinition {
  fun createLexer(project: com.intellij.openapi.project.Project?): com.intellij.lexer.Lexer
}

/**
 * The parser definitions registered per language (`<lang.parserDefinition language="ID" implementationClass=.../>`),
 * then the host's own (SQL's); a dialect without its own gets its base language's.
 */
class LanguageParserDefinitions private constructor() {
  private val extension = LanguageExtension<ParserDefinition>(
    "com.intellij.lang.parserDefinition", mapOf(com.intellij.sql.psi.SqlLanguage.id to com.intellij.sql.psi.impl.SqlParserDefinition()))

  fun forLanguage(language: Language): ParserDefinition? = findSingle(language)
  fun findSingle(language: Language): ParserDefinition? = extension.find(language)

  companion object {
    @JvmField val INSTANCE = LanguageParserDefinitions()
  }
}
