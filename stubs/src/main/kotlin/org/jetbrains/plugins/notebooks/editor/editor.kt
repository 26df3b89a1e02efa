// Stand-in for the host (notebooks plug-in, notebook editor): called members only. A notebook
// editor's cells are the marker-split cells of its document; its cell selection starts at the
// caret's cell.
package org.jetbrains.plugins.notebooks.editor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.notebooks.visualization.NotebookCellLines as CellSplitter

interface NotebookCellLines {
  enum class CellType { CODE, MARKDOWN, RAW }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange)

  val intervals: List<Interval>
  val intervalsCount: Int get() = intervals.size

  /** The cells from the one that holds [startLine] on. */
  fun intervalsIterator(startLine: Int): ListIterator<Interval> =
    intervals.listIterator(intervals.indexOfFirst { startLine in it.lines }.coerceAtLeast(0))

  companion object {
    fun get(editor: Editor): NotebookCellLines = object : NotebookCellLines {
      override val intervals: List<Interval> = CellSplitter.intervals(editor.document.text.split("\n"))
        .map { Interval(it.ordinal, CellType.valueOf(it.type.name), it.lines) }
    }
  }
}

/** The cells selected in a notebook editor; one of them is the primary one. */
class NotebookCellSelectionModel internal constructor(private val editor: Editor) {
  private val selected = sortedSetOf<Int>()
  private var primary: Int? = null

  private fun cells() = NotebookCellLines.get(editor).intervals

  val selectedCells: List<NotebookCellLines.Interval>
    get() = cells().let { cells -> if (selected.isEmpty()) listOf(caretCell()) else selected.mapNotNull { cells.getOrNull(it) } }

  val primarySelectedCell: NotebookCellLines.Interval
    get() = primary?.let { cells().getOrNull(it) } ?: caretCell()

  fun selectCell(cell: NotebookCellLines.Interval) {
    if (selected.isEmpty()) selected += caretCell().ordinal.also { primary = it }
    selected += cell.ordinal
  }

  fun removeSelection(cell: NotebookCellLines.Interval) {
    if (selected.isEmpty()) selected += caretCell().ordinal.also { primary = it }
    selected -= cell.ordinal
  }

  private fun caretCell() = editor.getCell(editor.caretModel.primaryCaret.logicalPosition.line)
}

private val SELECTION_KEY = Key.create<NotebookCellSelectionModel>("NotebookCellSelectionModel")

fun Editor.getCellSelectionModel(): NotebookCellSelectionModel =
  getUserData(SELECTION_KEY) ?: NotebookCellSelectionModel(this).also { putUserData(SELECTION_KEY, it) }

fun Editor.getCell(line: Int): NotebookCellLines.Interval = NotebookCellLines.get(this).intervals.first { line in it.lines }

fun Document.getText(cell: NotebookCellLines.Interval): String = text.substring(getLineStartOffset(cell.lines.first), getLineEndOffset(cell.lines.last))

/** Runs of cells that follow each other. */
fun groupNeighborCells(cells: List<NotebookCellLines.Interval>): List<List<NotebookCellLines.Interval>> =
  cells.sortedBy { it.ordinal }.fold(mutableListOf<MutableList<NotebookCellLines.Interval>>()) { groups, cell ->
    groups.also { if (it.lastOrNull()?.last()?.ordinal == cell.ordinal - 1) it.last() += cell else it += mutableListOf(cell) }
  }

/** Told of each notebook editor the notebooks plug-in creates. */
interface NotebookEditorCreatedCallback {
  fun editorCreated(editor: Editor)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<NotebookEditorCreatedCallback> =
      ExtensionPointName.create("org.jetbrains.plugins.notebooks.notebookEditorCreatedCallback")
  }
}

/** The cell ids of an editor's executions, by execution count: this host keeps no such history. */
class JupyterExecutionHistoryProvider private constructor() {
  fun getIdForExecutionCount(executionCount: Int): String? = null

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<JupyterExecutionHistoryProvider>("JupyterExecutionHistoryProvider")

    @JvmStatic
    fun getOrInstall(editor: Editor): JupyterExecutionHistoryProvider =
      synchronized(editor) { editor.getUserData(KEY) ?: JupyterExecutionHistoryProvider().also { editor.putUserData(KEY, it) } }
  }
}

/** Follows [cell] of this editor while the notebook is edited: the cell with the same ordinal. */
fun Editor.getIntervalPointer(cell: org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell): com.intellij.notebooks.visualization.NotebookIntervalPointer? {
  val ordinal = getCell(document.getLineNumber(cell.textRange.startOffset)).ordinal
  return com.intellij.notebooks.visualization.NotebookIntervalPointer {
    NotebookCellLines.get(this).intervals.getOrNull(ordinal)?.let {
      com.intellij.notebooks.visualization.NotebookCellLines.Interval(it.ordinal, com.intellij.notebooks.visualization.NotebookCellLines.CellType.valueOf(it.type.name), it.lines)
    }
  }
}
