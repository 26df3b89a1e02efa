// Stand-in for the host (YAML plug-in): called members only.
package org.jetbrains.yaml

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType

class YAMLLanguage private constructor() : Language("yaml") {
  companion object {
    @JvmField
    val INSTANCE: YAMLLanguage = YAMLLanguage()
  }
}

/**
 * Unlike the YAML plug-in's file type, this one is a plain FileType with no YAML language
 * attached.
 */
class YAMLFileType private constructor() : FileType {
  override val name: String get() = "YAML"

  companion object {
    @JvmField
    val YML: YAMLFileType = YAMLFileType()
  }
}
