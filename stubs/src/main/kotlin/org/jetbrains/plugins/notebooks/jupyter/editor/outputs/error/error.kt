// Stand-in for the host (notebooks plug-in): called members only.
package org.jetbrains.plugins.notebooks.jupyter.editor.outputs.error

/** Where a traceback line points: the cell run [runCount], its 1-based line [cellLine]; [highlightRange] in the whole text. */
class StackLineInfo(val highlightRange: IntRange, val runCount: Int, val cellLine: Int)

object PythonStacktraceUtils {
  private val patterns = listOf(
    Regex("""Cell In\s*\[(\d+)], line (\d+)"""),
    Regex("""Input In\s*\[(\d+)](?:, in .*?)?<cell line: (\d+)>"""),
  )

  /** The cell location an IPython traceback line names ("Cell In[3], line 2"), or null for other lines. */
  @JvmStatic
  fun linkifyStackLine(line: String, entireLength: Int): StackLineInfo? {
    val lineStart = entireLength - line.length
    for (pattern in patterns) {
      val match = pattern.find(line) ?: continue
      return StackLineInfo(IntRange(lineStart + match.range.first, lineStart + match.range.last),
                           match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }
    return null
  }
}
