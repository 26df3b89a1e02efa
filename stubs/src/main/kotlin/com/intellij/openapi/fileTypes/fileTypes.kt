// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.jetbrains.python.PythonFileType

interface FileType {
  val name: String
  val defaultExtension: String
}

abstract class LanguageFileType(val language: Language) : FileType

object UnknownFileType : FileType {
  override val name: String get() = "UNKNOWN"
  override val defaultExtension: String get() = ""
}

/** The file types of the host and the plug-ins it carries, by extension. */
class FileTypeManager private constructor() {
  private val types: List<FileType> get() = listOf(PythonFileType.INSTANCE, JupyterFileType)

  fun getFileTypeByFileName(fileName: String): FileType =
    types.firstOrNull { fileName.endsWith("." + it.defaultExtension) } ?: UnknownFileType

  fun findFileTypeByLanguage(language: Language): LanguageFileType? = types.filterIsInstance<LanguageFileType>().firstOrNull { it.language == language }

  companion object {
    private val instance = FileTypeManager()
    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}
