// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
  @JvmStatic
  fun replace(text: String, from: String, to: String): String = text.replace(from, to)
}
