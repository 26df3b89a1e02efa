// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.fileTypes

import org.jetbrains.yaml.YAMLFileType
import standin.host.PluginRegistry

interface FileType {
  val name: String
}

object UnknownFileType : FileType {
  override val name: String get() = "UNKNOWN"
}

/** File types by extension: those of the plug-ins the host carries. */
class FileTypeManager private constructor() {
  private val byExtension: Map<String, FileType> by lazy {
    mapOf("yml" to YAMLFileType.YML, "yaml" to YAMLFileType.YML) +
    // and those the plug-ins register (`com.intellij.fileType`, by `extensions="a;b"`)
    PluginRegistry.extensionsOf("com.intellij.fileType").flatMap { reg ->
      val type = PluginRegistry.instantiate(reg, null) as FileType
      reg.attributes["extensions"].orEmpty().split(';').filter { it.isNotEmpty() }.map { it to type }
    }
  }

  fun getFileTypeByFileName(fileName: CharSequence): FileType =
    byExtension[fileName.toString().substringAfterLast('.', "").lowercase()] ?: UnknownFileType

  companion object {
    private val manager by lazy { FileTypeManager() }
    @JvmStatic
    fun getInstance(): FileTypeManager = manager
  }
}
