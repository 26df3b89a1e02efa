package org.jetbrains.plugins.notebooks.core.impl.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.vfs.VirtualFileManager
import org.jetbrains.plugins.notebooks.core.api.actions.NotebookEditorRunActionsHandler
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.TWO_CELLS
import org.jetbrains.plugins.notebooks.editor.getCellSelectionModel
import org.jetbrains.plugins.notebooks.jupyter.actions.getEditor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files
import java.nio.file.Path

/**
 * Run handler whose runAllAbove records the caret offset of the event's editor. The list lives in
 * the companion object, so every instance shares it and nothing clears it between tests.
 */
class RecordingRunHandler : NotebookEditorRunActionsHandler {
  override fun runAllAbove(e: AnActionEvent) { calls += e.getEditor()!!.caretModel.offset }
  companion object { val calls = mutableListOf<Int>() }
}

class NotebookCellActionsTest {
  @TempDir lateinit var folder: Path
  /**
   * Opened lazily on first use. close reaches it after every test, so a test that never touched it
   * still opens a project and then closes it.
   */
  private val project by lazy { Host.openProject(folder.toString()) }
  private lateinit var context: DataContext
  /**
   * Read from the context on each access, so it follows whichever file open bound last; the !!
   * fails when the context holds no editor.
   */
  private val editor: Editor get() = context.getData(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR)!!
  private val text get() = editor.document.text

  @AfterEach
  fun close() = Host.closeProject(project)

  private fun open(json: String = TWO_CELLS.replace("]}],", "]}, {\"cell_type\": \"raw\", \"metadata\": {}, \"source\": [\"r\"]}],")): NotebookVirtualFile {
    val origin = folder.resolve("n.ipynb").also { Files.writeString(it, json) }
    val file = VirtualFileManager.getInstance().findFileByUrl("notebook://$origin") as NotebookVirtualFile
    context = Host.dataContext(project, file)
    return file
  }

  /**
   * Fails the test, naming the action id, when the host reports that the action did not run.
   */
  private fun run(id: String) = assertTrue(Host.runAction(ActionManager.getInstance().getAction(id)!!, context), id)

  private fun caretAtLine(line: Int) = editor.caretModel.moveToOffset(editor.document.getLineStartOffset(line))

  @Test
  fun `cells are copied, cut and pasted above and below`() {
    open()
    // The caret starts in the code cell, so the clipboard gets that cell together with its marker.
    run("NotebookCopyCellAction")
    assertEquals("#%%\nprint(1)", CopyPasteManager.getInstance().contents!!.getTransferData(DataFlavor.stringFlavor))
    caretAtLine(2)
    // With the caret in the markdown cell, cutting puts that cell on the clipboard and leaves the
    // caret in the raw cell. That is why the paste above lands between the code cell and the raw
    // cell.
    run("NotebookCutCellAction")
    assertEquals("#%%\nprint(1)\n#%% raw\nr", text)
    run("NotebookPasteCellAboveAction")
    assertEquals("#%%\nprint(1)\n#%% md\n# Title\n#%% raw\nr", text)
    caretAtLine(0)
    // Plain paste puts the clipboard cell below the caret's cell, so a second markdown copy
    // follows the code cell.
    run("NotebookPasteCellAction")
    assertEquals("#%%\nprint(1)\n#%% md\n# Title\n#%% md\n# Title\n#%% raw\nr", text)
  }

  @Test
  fun `cutting every cell keeps an empty first cell and clears its output`() {
    val file = open()
    // Two steps from the first cell select all three cells.
    run("NotebookExpandCellSelectionDownAction")
    run("NotebookExpandCellSelectionDownAction")
    run("NotebookCutCellAction")
    assertEquals("#%%", text)
    // The one cell left is a code cell, and its outputs and execution count are reset rather than
    // kept.
    assertEquals(0, file.notebook.cells[0].outputs!!.size())
    assertEquals(null, file.notebook.cells[0].executionCount)
  }

  @Test
  fun `cutting every cell under an empty markdown one saves a markdown cell without code fields`() {
    open("""{"cells": [{"cell_type": "markdown", "metadata": {}, "source": []},
      {"cell_type": "code", "execution_count": 1, "metadata": {}, "outputs": [], "source": ["x = 1"]}],
      "metadata": {}, "nbformat": 4, "nbformat_minor": 4}""")
    run("NotebookExpandCellSelectionDownAction")
    run("NotebookCutCellAction")
    FileDocumentManager.getInstance().saveAllDocuments()
    val cell = com.fasterxml.jackson.databind.ObjectMapper().readTree(folder.resolve("n.ipynb").toFile())["cells"].single()
    // Only cell_type, metadata and source may be saved, so no execution_count or outputs key
    // survives from the cut code cell.
    assertEquals(listOf("cell_type", "metadata", "source"), cell.fieldNames().asSequence().toList().sorted())
  }

  @Test
  fun `the cell selection grows down and shrinks back up`() {
    open()
    run("NotebookExpandCellSelectionDownAction")
    run("NotebookExpandCellSelectionDownAction")
    assertEquals(listOf(0, 1, 2), editor.getCellSelectionModel().selectedCells.map { it.ordinal })
    run("NotebookExpandCellSelectionUpAction")
    assertEquals(listOf(0, 1), editor.getCellSelectionModel().selectedCells.map { it.ordinal })
  }

  @Test
  fun `clearing outputs empties every code cell, and the cell type is read from its marker`() {
    val file = open()
    run("JupyterClearOutputsAction")
    // Only the code cell has an outputs list, so mapNotNull yields a single size, and that size
    // must be zero; the markdown and raw cells give null.
    assertEquals(listOf(0), file.notebook.cells.mapNotNull { it.outputs?.size() })
    assertEquals(null, file.notebook.cells[0].executionCount)

    // The event reads the caret through the context each time it is asked, so moving the caret
    // below changes which cell type it reports.
    val event = AnActionEvent(context, Presentation(), "test")
    assertEquals(listOf(false, false, true), listOf(event.isMarkdownCell(), event.isRawCell(), event.isCodeCell()))
    caretAtLine(2)
    assertEquals(listOf(true, false), listOf(event.isMarkdownCell(), event.isCodeCell()))
    caretAtLine(5)
    assertEquals(listOf(true, false), listOf(event.isRawCell(), event.isCodeCell()))
  }

  @Test
  fun `run all above hands the editor to the notebook language's run handler`() {
    open()
    caretAtLine(2)
    run("NotebookRunAllAboveAction")
    assertEquals(listOf(editor.caretModel.offset), RecordingRunHandler.calls)
  }

  @Test
  fun `SQL cells are inserted above and below the caret's cell by all five actions`() {
    open()
    caretAtLine(2)
    run("NotebookInsertSQLCellAboveAction")
    // The new sql cell and its empty line go in before the markdown marker that the caret was on.
    assertEquals("#%%\nprint(1)\n#%% sql\n\n#%% md", text.lines().take(5).joinToString("\n"))
    for (id in listOf("NotebookInsertSQLCellBelowAction", "NotebookCellBorderInsertSQLCellAboveAction",
                      "NotebookCellBorderInsertSQLCellBelowAction", "NotebookInsertSQLCellBelowActionNew")) {
      // Counting marker lines, rather than comparing whole texts, lets each action place its cell
      // where it chooses.
      val before = text.lines().count { it == "#%% sql" }
      run(id)
      assertEquals(before + 1, text.lines().count { it == "#%% sql" }, id)
    }
    FileDocumentManager.getInstance().saveAllDocuments()
    // Three original cells plus five inserted ones. The count is taken after saving, from the file
    // looked up again by URL.
    assertEquals(8, (VirtualFileManager.getInstance().findFileByUrl("notebook://${folder.resolve("n.ipynb")}") as NotebookVirtualFile).notebook.cells.size)
  }
}
