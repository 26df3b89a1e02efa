// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.text

/** Null for null or empty text, and for blank text when [nullizeSpaces]. */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this

object CharArrayUtil {
  @JvmStatic
  fun indexOf(text: CharSequence, s: String, start: Int): Int = text.indexOf(s, start)
}
