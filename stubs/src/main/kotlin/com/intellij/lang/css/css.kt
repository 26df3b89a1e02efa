// Stand-in for the host (CSS plug-in): called members only.
package com.intellij.lang.css

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType

object CSSLanguage : Language("CSS") {
  override val extensions: List<String> get() = listOf("css")
}

object CssFileType : FileType {
  override val name: String get() = "CSS"
}
