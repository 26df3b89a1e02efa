// Stand-in for the host (IDE platform): called members only.
package com.intellij.util.execution

object ParametersListUtil {
  /** Splits a command line at spaces outside double quotes; the quotes are dropped. */
  @JvmStatic
  fun parse(commandLine: String): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var quoted = false
    var started = false
    for (c in commandLine) {
      when {
        c == '"' -> { quoted = !quoted; started = true }
        c.isWhitespace() && !quoted -> { if (started) result += current.toString(); current.clear(); started = false }
        else -> { current.append(c); started = true }
      }
    }
    if (started) result += current.toString()
    return result
  }
}
