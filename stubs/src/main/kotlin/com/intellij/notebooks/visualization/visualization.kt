// Stand-in for the host (notebooks plug-in): called members only.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

/**
 * The cells of a notebook editor's text: each starts at a marker line ("#%%", "#%% md", "#%% raw"),
 * text before the first marker being a code cell without one.
 */
class NotebookCellLines private constructor(private val document: Document) {
  enum class CellType { CODE, MARKDOWN, RAW }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val hasMarker: Boolean) {
    fun getContentText(editor: Editor): String = editor.document.getContentText(this)
  }

  val intervals: List<Interval>
    get() {
      val lineCount = document.lineCount
      val starts = (0 until lineCount).filter { lineText(it).startsWith("#%%") }.toMutableList()
      if (starts.isEmpty() || starts[0] != 0) starts.add(0, 0)
      return starts.mapIndexed { i, start ->
        val end = if (i + 1 < starts.size) starts[i + 1] - 1 else lineCount - 1
        val marker = lineText(start)
        val type = when {
          !marker.startsWith("#%%") -> CellType.CODE
          marker.removePrefix("#%%").trim().startsWith("md") -> CellType.MARKDOWN
          marker.removePrefix("#%%").trim().startsWith("raw") -> CellType.RAW
          else -> CellType.CODE
        }
        Interval(i, type, start..end, marker.startsWith("#%%"))
      }
    }

  val intervalsCount: Int get() = intervals.size

  /** The cells from the one holding [line] on. */
  fun intervalsIterator(line: Int): ListIterator<Interval> {
    val all = intervals
    return all.listIterator(all.indexOfFirst { line in it.lines }.coerceAtLeast(0))
  }

  private fun lineText(line: Int): String = document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line))

  companion object {
    @JvmStatic
    fun get(editor: Editor): NotebookCellLines = NotebookCellLines(editor.document)
  }
}

/** The first line after the cell's marker. */
fun NotebookCellLines.Interval.getFirstContentLine(): Int = if (hasMarker) lines.first + 1 else lines.first

/** The cells that [lines] touch. */
fun NotebookCellLines.getCells(lines: IntRange): List<NotebookCellLines.Interval> =
  intervals.filter { it.lines.first <= lines.last && lines.first <= it.lines.last }

fun Editor.getCellByOffset(offset: Int): NotebookCellLines.Interval =
  NotebookCellLines.get(this).intervalsIterator(document.getLineNumber(offset)).next()

/** The cell's text without its marker line. */
fun Document.getContentText(cell: NotebookCellLines.Interval): String {
  val first = cell.getFirstContentLine()
  if (first > cell.lines.last) return ""
  return text.substring(getLineStartOffset(first), getLineEndOffset(cell.lines.last))
}

/** The lines the caret's selection spans. */
fun Document.getSelectionLines(caret: com.intellij.openapi.editor.Caret): IntRange =
  getLineNumber(caret.selectionStart)..getLineNumber(maxOf(caret.selectionStart, caret.selectionEnd - 1))
