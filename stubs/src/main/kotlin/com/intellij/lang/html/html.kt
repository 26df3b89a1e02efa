// Stand-in for the host (HTML support): called members only.
package com.intellij.lang.html

import com.intellij.lang.Language

object HTMLLanguage : Language("HTML") {
  override val extensions: List<String> get() = listOf("html", "htm")
}
