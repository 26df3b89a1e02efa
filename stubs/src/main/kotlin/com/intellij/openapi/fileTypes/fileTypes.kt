// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.jetbrains.python.PythonFileType
import org.jetbrains.yaml.YAMLFileType
import standin.host.PluginRegistry

interface FileType {
  val name: String
  val defaultExtension: String get() = ""
}

abstract class LanguageFileType(val language: Language) : FileType

object UnknownFileType : FileType {
  override val name: String get() = "UNKNOWN"
}

/** File types by extension: those of the plug-ins the host carries. */
class FileTypeManager private constructor() {
  private val byExtension: Map<String, FileType>
    get() = mapOf("yml" to YAMLFileType.YML, "yaml" to YAMLFileType.YML, "py" to PythonFileType.INSTANCE, "ipynb" to JupyterFileType) + registered

  /** The file types the plug-ins register (`com.intellij.fileType`, by `extensions="a;b"`). */
  private val registered: Map<String, FileType> by lazy {
    PluginRegistry.extensionsOf("com.intellij.fileType").flatMap { reg ->
      val type = PluginRegistry.instantiate(reg, null) as FileType
      reg.attributes["extensions"].orEmpty().split(';').filter { it.isNotEmpty() }.map { it to type }
    }.toMap()
  }

  /**
   * Only the text after the last dot, lowercased, picks the type in this stub, so any name that
   * IntelliJ matches by exact file name or wildcard pattern, or a name without a dot, gives
   * UnknownFileType here.
   */
  fun getFileTypeByFileName(fileName: CharSequence): FileType =
    byExtension[fileName.toString().substringAfterLast('.', "").lowercase()] ?: UnknownFileType

  fun findFileTypeByLanguage(language: Language): LanguageFileType? =
    byExtension.values.filterIsInstance<LanguageFileType>().firstOrNull { it.language == language }
  fun getFileTypeByExtension(extension: String): FileType = byExtension[extension.lowercase()] ?: UnknownFileType

  companion object {
    private val manager by lazy { FileTypeManager() }
    @JvmStatic
    fun getInstance(): FileTypeManager = manager
  }
}

/** Splits a text into tokens and tells the text style of each kind. */
interface SyntaxHighlighter {
  fun getHighlightingLexer(): com.intellij.lexer.Lexer
  fun getTokenHighlights(tokenType: com.intellij.psi.tree.IElementType): Array<com.intellij.openapi.editor.colors.TextAttributesKey>
}

abstract class SyntaxHighlighterFactory {
  abstract fun getSyntaxHighlighter(project: com.intellij.openapi.project.Project?, virtualFile: com.intellij.openapi.vfs.VirtualFile?): SyntaxHighlighter?

  companion object {
    private val factories = com.intellij.lang.LanguageExtension<SyntaxHighlighterFactory>(
      "com.intellij.lang.syntaxHighlighterFactory",
      mapOf(com.jetbrains.python.PythonLanguage.id to com.jetbrains.python.highlighting.PySyntaxHighlighterFactory()))

    @JvmStatic
    fun getLanguageFactory(): com.intellij.lang.LanguageExtension<SyntaxHighlighterFactory> = factories
  }
}
