// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.text

/** Builds HTML text. */
class HtmlBuilder {
  private val sb = StringBuilder()
  fun append(text: String): HtmlBuilder = also { sb.append(text.replace("&", "&amp;").replace("<", "&lt;")) }
  fun br(): HtmlBuilder = also { sb.append("<br/>") }
  fun appendLink(href: String, text: String): HtmlBuilder = also { sb.append("<a href=\"").append(href).append("\">").append(text).append("</a>") }
  override fun toString(): String = sb.toString()
}

object Formats {
  /** "1 m 5 s 20 ms"-like text for [duration]. */
  @JvmStatic
  fun formatDuration(duration: java.time.Duration): String {
    val parts = listOfNotNull(
      duration.toHours().takeIf { it > 0 }?.let { "$it h" },
      duration.toMinutesPart().takeIf { it > 0 }?.let { "$it m" },
      duration.toSecondsPart().takeIf { it > 0 }?.let { "$it s" },
      duration.toMillisPart().takeIf { it > 0 }?.let { "$it ms" },
    )
    return parts.joinToString(" ").ifEmpty { "0 ms" }
  }
}

object StringUtil {
  /** Cuts [text] to [maxLength] characters, with an ellipsis in place of what is cut, keeping [suffixLength] at the end. */
  @JvmStatic
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = maxLength - suffixLength - 1
    return text.substring(0, prefixLength) + "\u2026" + text.substring(text.length - suffixLength)
  }
}
