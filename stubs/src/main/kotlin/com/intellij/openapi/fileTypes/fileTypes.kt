// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileTypes

import org.jetbrains.yaml.YAMLFileType

interface FileType {
  val name: String
  val defaultExtension: String get() = ""
}

object UnknownFileType : FileType {
  override val name: String get() = "UNKNOWN"
}

/** File types by extension: those of the plug-ins the host carries. */
class FileTypeManager private constructor() {
  private val byExtension = mapOf("yml" to YAMLFileType.YML, "yaml" to YAMLFileType.YML)

  fun getFileTypeByFileName(fileName: CharSequence): FileType =
    byExtension[fileName.toString().substringAfterLast('.', "").lowercase()] ?: UnknownFileType

  companion object {
    private val manager by lazy { FileTypeManager() }
    @JvmStatic
    fun getInstance(): FileTypeManager = manager
  }
}
