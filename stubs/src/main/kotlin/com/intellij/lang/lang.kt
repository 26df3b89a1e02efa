// Stand-in for the host (IDE platform): called members only.
package com.intellij.lang

abstract class Language(val id: String) {
  override fun toString(): String = "Language($id)"
}

/** What the host needs to parse a language: here only its lexer. */
interface ParserDefinition {
  fun createLexer(project: com.intellij.openapi.project.Project?): com.intellij.lexer.Lexer
}

/** The parser definitions registered per language (`<lang.parserDefinition language="ID" implementationClass=.../>`). */
class LanguageParserDefinitions private constructor() {
  fun findSingle(language: Language): ParserDefinition? =
    standin.host.PluginRegistry.extensionsOf("com.intellij.lang.parserDefinition").firstOrNull { it.attributes["language"] == language.id }
      ?.let { standin.host.PluginRegistry.instantiate(it, null) as ParserDefinition }

  companion object {
    @JvmField val INSTANCE = LanguageParserDefinitions()
  }
}
