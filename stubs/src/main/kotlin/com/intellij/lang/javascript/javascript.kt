// Stand-in for the host (JavaScript plug-in): called members only.
package com.intellij.lang.javascript

import com.intellij.lang.Language

object JavascriptLanguage : Language("JavaScript") {
  override val extensions: List<String> get() = listOf("js", "jsx", "mjs", "cjs")
}
