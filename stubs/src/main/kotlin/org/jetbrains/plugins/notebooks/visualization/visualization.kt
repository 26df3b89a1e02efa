// Stand-in for the host (notebooks plug-in): called members only. The notebooks of Python and
// Jupyter files are split into cells at marker lines ("#%%", "# %%"; "#%% md" for markdown, "#%% raw").
package org.jetbrains.plugins.notebooks.visualization

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.editor.Document
import com.intellij.notebooks.visualization.getCellByOffset as cellByOffset
import com.intellij.notebooks.visualization.getCells as cells
import com.intellij.notebooks.visualization.getContentText as contentText
import com.intellij.notebooks.visualization.getFirstContentLine as firstContentLine
import com.jetbrains.python.PythonLanguage

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  /** A cell: its lines, the first one its marker when it has one. */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val hasMarker: Boolean)

  companion object {
    private val MARKERS = listOf("#%%", "# %%")

    /** The cells of a notebook editor. */
    @JvmStatic
    fun get(editor: com.intellij.openapi.editor.Editor): com.intellij.notebooks.visualization.NotebookCellLines =
      com.intellij.notebooks.visualization.NotebookCellLines.get(editor)

    fun isMarker(line: String): Boolean = MARKERS.any { line.startsWith(it) }

    fun typeOfMarker(line: String): CellType {
      val rest = MARKERS.firstOrNull { line.startsWith(it) }?.let { line.removePrefix(it).trim() } ?: return CellType.CODE
      return when (rest) {
        "md", "[markdown]" -> CellType.MARKDOWN
        "raw" -> CellType.RAW
        else -> CellType.CODE
      }
    }

    /** The cells of [lines]: a cell starts at each marker line, and the text before the first marker is a cell of its own. */
    fun intervals(lines: List<String>): List<Interval> {
      val starts = lines.indices.filter { it == 0 || isMarker(lines[it]) }
      return starts.mapIndexed { i, start ->
        val end = (starts.getOrNull(i + 1) ?: lines.size) - 1
        Interval(i, if (isMarker(lines[start])) typeOfMarker(lines[start]) else CellType.CODE, start..end, isMarker(lines[start]))
      }
    }
  }
}

fun interface NotebookCellLinesProvider {
  fun makeIntervals(document: Document): List<NotebookCellLines.Interval>

  companion object {
    private val markerProvider = NotebookCellLinesProvider { document -> NotebookCellLines.intervals(document.text.split("\n")) }

    /** The host's providers: for Jupyter notebooks and Python scripts (their dialects included). */
    fun forLanguage(language: Language): NotebookCellLinesProvider? =
      markerProvider.takeIf { language.isKindOf(JupyterLanguage) || language.isKindOf(PythonLanguage.INSTANCE) }
  }
}

fun Document.getLineText(line: Int): String = text.substring(getLineStartOffset(line), getLineEndOffset(line))

/** The first line after the cell's marker. */
fun com.intellij.notebooks.visualization.NotebookCellLines.Interval.getFirstContentLine(): Int = firstContentLine()

/** The cells that [lines] touch. */
fun com.intellij.notebooks.visualization.NotebookCellLines.getCells(lines: IntRange): List<com.intellij.notebooks.visualization.NotebookCellLines.Interval> = cells(lines)

fun com.intellij.openapi.editor.Editor.getCellByOffset(offset: Int): com.intellij.notebooks.visualization.NotebookCellLines.Interval = cellByOffset(offset)

/** The cell's text without its marker line. */
fun Document.getContentText(cell: com.intellij.notebooks.visualization.NotebookCellLines.Interval): String = contentText(cell)

/** A cell that is followed while the notebook is edited (the notebooks plug-in's one pointer type). */
typealias NotebookIntervalPointer = com.intellij.notebooks.visualization.NotebookIntervalPointer
