// Stand-in for the host (notebooks plug-in): called members only.
package com.intellij.notebooks.visualization

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines as CellSplitter

/**
 * The cells of a notebook editor's text, split at marker lines as the notebooks plug-in does
 * (org.jetbrains.plugins.notebooks.visualization).
 */
class NotebookCellLines private constructor(private val document: Document) {
  enum class CellType { CODE, MARKDOWN, RAW }

  /** A cell: its lines in the notebook editor's text, the first one its marker when [hasMarker]. */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val hasMarker: Boolean = false) {
    fun getContentText(editor: Editor): String = editor.document.getContentText(this)

    /** The cell's source in [file]'s document. */
    fun getContentText(file: VirtualFile): String = FileDocumentManager.getInstance().getDocument(file)!!.getContentText(this)
  }

  val intervals: List<Interval>
    get() = CellSplitter.intervals(document.text.split("\n")).map { Interval(it.ordinal, CellType.valueOf(it.type.name), it.lines, it.hasMarker) }

  val intervalsCount: Int get() = intervals.size

  /** The cells from the one holding [line] on. */
  fun intervalsIterator(line: Int): ListIterator<Interval> {
    val all = intervals
    return all.listIterator(all.indexOfFirst { line in it.lines }.coerceAtLeast(0))
  }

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

/** Follows a cell while the notebook is edited; null once the cell is gone. */
fun interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}
