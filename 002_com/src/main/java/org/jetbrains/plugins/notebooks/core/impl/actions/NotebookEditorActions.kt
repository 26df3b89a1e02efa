/*
 * Helpers behind the notebook editor actions: they copy, paste and remove cells as plain text in
 * the editor's Document, grow or shrink the cell selection, clear the first cell's output, hand
 * events to language-specific handlers and classify the caret's cell by its marker text. Cells are
 * NotebookCellLines.Interval line ranges, and their text includes the marker line. Copied cells
 * therefore paste back as whole cells. Other clipboard text gets a code-cell header added in
 * front. pasteCell and removeCells change the Document, so they must run inside a write command,
 * as the paste actions do.
 */
package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.ide.CopyPasteManager
import org.jetbrains.plugins.notebooks.core.api.actions.NotebookEditorCellEditActionsHandler
import org.jetbrains.plugins.notebooks.core.api.actions.NotebookEditorRunActionsHandler
import org.jetbrains.plugins.notebooks.core.api.getNotebookPsiCell
import org.jetbrains.plugins.notebooks.core.api.getNotebookPsiFile
import org.jetbrains.plugins.notebooks.editor.NotebookCellLines
import org.jetbrains.plugins.notebooks.editor.getCell
import org.jetbrains.plugins.notebooks.editor.getCellSelectionModel
import org.jetbrains.plugins.notebooks.editor.getText
import org.jetbrains.plugins.notebooks.editor.groupNeighborCells
import org.jetbrains.plugins.notebooks.jupyter.JupyterCustomizer
import org.jetbrains.plugins.notebooks.jupyter.actions.ActionDestination
import org.jetbrains.plugins.notebooks.jupyter.actions.getEditor
import org.jetbrains.plugins.notebooks.jupyter.actions.getJupyterExecutionData
import org.jetbrains.plugins.notebooks.jupyter.nbformat.JupyterCell
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlin.math.min
import kotlin.reflect.KClass

private const val codeCellHeader = "#%%\n"
/**
 * Headers that count as the start of cell text when pasting; clipboard text starting with any of
 * them is inserted unchanged.
 */
private val cellsHeaders = listOf(codeCellHeader, "#%% md\n", "#%% raw\n")

/**
 * Joins the cells' texts with one newline between them, so "#%%\na" and "#%%\nb" become
 * "#%%\na\n#%%\nb", and puts the result on the clipboard as a plain string.
 */
internal fun copyCellsText(document: Document, cells: List<NotebookCellLines.Interval>) {
  cells
    .joinToString("\n") { cell -> document.getText(cell) }
    .also { CopyPasteManager.getInstance().setContents(StringSelection(it)) }
}

/**
 * Returns silently when there is no editor or the clipboard holds no string.
 */
internal fun pasteCell(event: AnActionEvent, direction: ActionDestination) {
  val editor = event.getEditor() ?: return
  val text = getCopiedText() ?: return
  val textToInsert = text.addCodeCellHeader()

  val document = editor.document
  // A missing class is rethrown in unit tests, so tests fail loudly, but otherwise the action just
  // does nothing.
  val notebookCellLines = try {
    NotebookCellLines.get(editor)
  } catch (err: NoClassDefFoundError) {
    if (ApplicationManager.getApplication().isUnitTestMode) throw err
    return
  }
  val caret = editor.caretModel.primaryCaret
  // The iterator starts at the interval containing the caret's line, so next() yields the caret's
  // own cell.
  val cellIterator = notebookCellLines.intervalsIterator(caret.logicalPosition.line)
  val currentCell = cellIterator.next()

  val lineToInsert: Int = when (direction) {
    ActionDestination.UP -> currentCell.lines.first - 1
    ActionDestination.DOWN -> currentCell.lines.last
  }

  if (lineToInsert < 0) {
    document.insertString(0, "$textToInsert\n")
    editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(1, 0))
  } else {
    document.insertString(document.getLineEndOffset(lineToInsert), "\n$textToInsert")
    editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(lineToInsert + 2, 0))
  }
}

private fun removeCells(document: Document, cells: List<NotebookCellLines.Interval>) {
  // Works from last to first, so each deletion leaves the line numbers of the cells listed before
  // it valid, provided the list is in document order.
  for (cell in cells.asReversed()) {
    if (cell.lines.first > 0) {
      // First line contains cell marker comment, delete it with \n before it.
      document.deleteString(document.getLineStartOffset(cell.lines.first) - 1, document.getLineEndOffset(cell.lines.last))
    }
    else if (cell.lines.last + 1 == document.lineCount) {
      // The cell spans the whole document, keep its first line and delete the rest.
      document.deleteString(document.getLineEndOffset(cell.lines.first), document.getLineEndOffset(cell.lines.last))
    }
    else {
      // First cell, delete it up to the start of the next cell.
      document.deleteString(0, document.getLineStartOffset(cell.lines.last + 1))
    }
  }
}

internal fun removeCells(editor: Editor, cells: List<NotebookCellLines.Interval>) {
  removeCells(editor.document, cells)

  // Remove all carets except the primary one
  editor.caretModel.removeSecondaryCarets()

  // Move the remaining primary caret
  val line = min(cells.first().lines.first + 1, editor.document.lineCount - 1)
  editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(line, 0))
}

/**
 * Always resets notebook cell 0, whatever the caret position, and reports index 0 to the
 * customizer. It returns when there is no execution data, no virtual file or no project.
 */
internal fun clearFirstCellOutput(editor: Editor, event: AnActionEvent) {
  val data = event.getJupyterExecutionData()
  val vFile = data?.notebookVirtualFile ?: return
  val project = editor.project ?: return
  val cell: JupyterCell = vFile.notebook.cells[0]
  cell.executionCount = null
  cell.outputs = null
  JupyterCustomizer.getInstance().onOutputCleared(vFile, project, 0)
}


/**
 * Returns null when the clipboard is empty or cannot supply a string.
 */
private fun getCopiedText(): String? {
  val copiedBufferInfoOption = CopyPasteManager.getInstance().contents
  return copiedBufferInfoOption?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }
    ?.getTransferData(DataFlavor.stringFlavor) as? String
}

private fun isConsistOfCells(code: String) = cellsHeaders.any { code.startsWith(it) }

/**
 * For example, "print(1)" becomes "#%%\nprint(1)", while "#%% md\n# Title" is left as is; "#%%"
 * with no newline still gets a header.
 */
private fun String.addCodeCellHeader(): String {
  return if (isConsistOfCells(this)) {
    this
  }
  else {
    codeCellHeader + this
  }
}

internal fun expandSelection(editor: Editor, direction: ActionDestination) {
  val cellSelectionModel = try {
    editor.getCellSelectionModel()
  } catch(err: NoClassDefFoundError) {
    if (ApplicationManager.getApplication().isUnitTestMode) throw err
    return
  }
  val selectedCells = cellSelectionModel.selectedCells
  val primarySelected = cellSelectionModel.primarySelectedCell
  // Finds the run of adjacent selected cells that holds the primary cell; the !! throws if the
  // primary cell is not among the selected cells.
  val region = groupNeighborCells(selectedCells).firstOrNull {
    primarySelected in it
  }!!
  when (direction) {
    ActionDestination.UP -> {
      if (region.last() == primarySelected) {
        // it is first selected cell in the region, so add one more.
        val line = region.first().lines.first - 1
        if (line > 0) { // Don't allow select the first __begin__ "virtual cell".
          cellSelectionModel.selectCell(editor.getCell(line))
        }
      }
      else {
        cellSelectionModel.removeSelection(region.last())
      }
    }
    ActionDestination.DOWN -> {
      // Mirror of UP: a region anchored at its top grows downward, otherwise its top cell is
      // dropped.
      if (region.first() == primarySelected) {
        val line = region.last().lines.last + 1
        if (line < editor.document.lineCount) { // Stay within the document.
          cellSelectionModel.selectCell(editor.getCell(line))
        }
      }
      else {
        cellSelectionModel.removeSelection(region.first())
      }
    }
  }

  (editor as EditorEx).gutterComponentEx.repaint()
}

/**
 * The handler is chosen by the notebook file's language; if there is no file or no handler for
 * that language, nothing happens.
 */
internal fun withRunActionsHandler(event: AnActionEvent, handler: (NotebookEditorRunActionsHandler, AnActionEvent) -> Unit) {
  val psiFile = event.dataContext.getNotebookPsiFile() ?: return
  val actionsHandler = NotebookEditorRunActionsHandler.forLanguage(psiFile.language)
  if (actionsHandler != null) handler(actionsHandler, event)
}

internal fun withCellEditActionsHandler(event: AnActionEvent, handler: (NotebookEditorCellEditActionsHandler, AnActionEvent) -> Unit) {
  val psiFile = event.dataContext.getNotebookPsiFile() ?: return
  val actionsHandler = NotebookEditorCellEditActionsHandler.forLanguage(psiFile.language)
  if (actionsHandler != null) handler(actionsHandler, event)
}

/**
 * Looks up the action registered under the class's simple name; it yields null for classes without
 * a simple name or with no such action.
 */
internal fun getActionName(clazz: KClass<*>): String? {
  val name = clazz.simpleName ?: return null
  val action = ActionManager.getInstance().getAction(name) ?: return null
  return action.templateText
}

/**
 * Null when there is no PSI cell, marker or marker child; otherwise true only if the marker text
 * starts with the markdown header.
 */
fun AnActionEvent.isMarkdownCell(): Boolean? = dataContext.getNotebookPsiCell()?.cellMarker?.firstChild?.text?.startsWith("#%% md\n")

fun AnActionEvent.isRawCell(): Boolean? = dataContext.getNotebookPsiCell()?.cellMarker?.firstChild?.text?.startsWith("#%% raw\n")

/**
 * Null only when both checks are null; otherwise a cell counts as code when neither check says
 * true.
 */
fun AnActionEvent.isCodeCell(): Boolean? = if (isMarkdownCell() == null && isRawCell() == null) null else (isMarkdownCell() != true && isRawCell() != true)
