// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.text

/** Builds HTML text. */
class HtmlBuilder {
  private val sb = StringBuilder()
  /**
   * Only '&' and '<' are escaped here. The platform's builder also escapes '>' and quotes in text
   * that it adds. appendLink below inserts its href and text unescaped.
   */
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
  @JvmStatic fun indexOf(s: CharSequence, what: String): Int = s.indexOf(what)
  @JvmStatic fun parseInt(s: String?, defaultValue: Int): Int = s?.trim()?.toIntOrNull() ?: defaultValue
  @JvmStatic fun indexOfIgnoreCase(where: String, what: String, fromIndex: Int): Int = where.indexOf(what, maxOf(fromIndex, 0), ignoreCase = true)
  @JvmStatic fun startsWithIgnoreCase(s: String, prefix: String): Boolean = s.startsWith(prefix, ignoreCase = true)
  /** The offset of [col] in [line] (both 0-based) of [text], or -1 past its lines. */
  @JvmStatic fun lineColToOffset(text: CharSequence, line: Int, col: Int): Int {
    var offset = 0
    repeat(line) {
      val nl = text.indexOf('\n', offset)
      if (nl < 0) return -1
      offset = nl + 1
    }
    return offset + col
  }
  /** The lines of [text], each with its line break. */
  @JvmStatic
  fun splitByLinesKeepSeparators(text: String): Array<String> = Regex("(?<=\n)").split(text).filter { it.isNotEmpty() }.toTypedArray()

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

  @JvmStatic fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()
  @JvmStatic fun isEmptyOrSpaces(s: CharSequence?): Boolean = s.isNullOrBlank()
  @JvmStatic fun notNullize(s: String?): String = s ?: ""
  @JvmStatic fun nullize(s: String?): String? = if (s.isNullOrEmpty()) null else s
  @JvmStatic fun defaultIfEmpty(s: String?, default: String): String = if (s.isNullOrEmpty()) default else s
  /** The non-empty parts between separators. */
  @JvmStatic fun split(s: String, separator: String): List<String> = s.split(separator).filter { it.isNotEmpty() }
  @JvmStatic fun join(items: Iterable<*>, separator: String): String = items.joinToString(separator)
  @JvmStatic fun join(items: Array<out String?>, separator: String): String = items.joinToString(separator)
  @JvmStatic fun containsIgnoreCase(where: String?, what: String): Boolean = where != null && where.contains(what, ignoreCase = true)
  @JvmStatic fun trimLeading(s: CharSequence): CharSequence = s.trimStart()
  @JvmStatic fun trimTrailing(s: CharSequence): CharSequence = s.trimEnd()

  /** Cuts [text] to [maxLength] characters, with an ellipsis in place of what is cut, keeping [suffixLength] at the end. */
  @JvmStatic
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = maxLength - suffixLength - 1
    return text.substring(0, prefixLength) + "\u2026" + text.substring(text.length - suffixLength)
  }
  @JvmStatic
  fun replace(text: String, from: String, to: String): String = text.replace(from, to)
}

/** A position in a text, both counted from 0. */
data class LineColumn(val line: Int, val column: Int) {
  companion object {
    @JvmStatic
    fun of(line: Int, column: Int): LineColumn = LineColumn(line, column)
  }
}

object StringUtilRt {
  @JvmStatic fun equal(s1: CharSequence?, s2: CharSequence?, caseSensitive: Boolean): Boolean =
    if (s1 == null || s2 == null) s1 === s2 else s1.toString().equals(s2.toString(), ignoreCase = !caseSensitive)
}
