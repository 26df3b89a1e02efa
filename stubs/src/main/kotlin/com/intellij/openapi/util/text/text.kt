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
  /** "1 m 5 s 20 ms"-like text for [millis]. */
  @JvmStatic
  fun formatDuration(millis: Long): String = Formats.formatDuration(java.time.Duration.ofMillis(millis))

  /** "1.5 MB"-like text for [bytes]. */
  @JvmStatic
  fun formatFileSize(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) { value /= 1024; unit++ }
    return if (unit == 0) "$bytes B" else "%.2f %s".format(java.util.Locale.ROOT, value, units[unit]).replace(".00 ", " ")
  }

  @JvmStatic
  fun notNullize(s: String?): String = s ?: ""

  /** Cuts [text] to [maxLength] characters, with an ellipsis in place of what is cut, keeping [suffixLength] at the end. */
  @JvmStatic
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = maxLength - suffixLength - 1
    return text.substring(0, prefixLength) + "\u2026" + text.substring(text.length - suffixLength)
  }
}

/** A position in a text, both counted from 0. */
data class LineColumn(val line: Int, val column: Int) {
  companion object {
    @JvmStatic
    fun of(line: Int, column: Int): LineColumn = LineColumn(line, column)
  }
}
