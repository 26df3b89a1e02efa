/*
 * Tests the Jupyter console of Python notebooks through its registered actions and
 * JupyterConsoleService: running selected text, inserting a console cell into the notebook,
 * saving, restarting, and opening or reusing a console. Each test opens a project on the temp dir,
 * writes a notebook with the given kernel language, and builds an editor on that file's
 * notebook-file-system document. Actions run by id through Host.runAction with a DataContext that
 * answers only project, editor and virtual file; the tests read the Boolean result as whether the
 * action was performed. The service maps a notebook's backed file to its console view, and that
 * view holds its own console notebook file and a history viewer.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleRestartAction
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleSaveDocumentAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFileSystem
import org.jetbrains.plugins.notebooks.getJackson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class JupyterConsoleTest {
  @TempDir lateinit var dir: Path

  /**
   * Looked up again on each use; it is an application service, so consoles are found by notebook
   * file, not by project.
   */
  private val service get() = ApplicationManager.getApplication().getService(JupyterConsoleService::class.java)

  /**
   * The kernel name is the language plus "3" (python3, R3) and the kernelspec language is the
   * given string; the notebook holds a markdown cell followed by one code cell.
   */
  private fun notebook(name: String, kernel: String): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name),
    """{"nbformat": 4, "nbformat_minor": 5, "metadata": {"kernelspec": {"name": "${kernel}3", "language": "$kernel"}},
      "cells": [{"cell_type": "markdown", "source": "# Title"}, {"cell_type": "code", "source": "print(6 * 7)", "outputs": []}]}"""))!!

  /**
   * Every key not listed gives null, so an action that needs more data than project, editor and
   * file finds it missing.
   */
  private fun context(project: Project, editor: Editor) = DataContext {
    when (it) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
      else -> null
    }
  }

  /** The notebook editor of [file]: it shows the notebook's cells, in the notebook file system. */
  private fun notebookEditor(project: Project, file: VirtualFile): Editor =
    EditorImpl(FileDocumentManager.getInstance().getDocument(NotebookVirtualFileSystem.getNotebookVirtualFileSystem().findFileByPath(file.path)!!)!!, project)

  /**
   * The !! fails the test if no action is registered under the id.
   */
  private fun run(id: String, context: DataContext) = Host.runAction(ActionManager.getInstance().getAction(id)!!, context)

  @Test
  fun `the selection runs in the notebook's console, a console cell goes into the notebook, restart and save`() {
    val project = Host.openProject(dir.toString())
    val file = notebook("a.ipynb", "python")
    val editor = notebookEditor(project, file)
    // Finds where the code cell's source starts in the notebook document by searching the text, so
    // the selection covers exactly print(6 * 7).
    val code = editor.document.text.indexOf("print")
    editor.selectionModel.setSelection(code, code + "print(6 * 7)".length)

    assertTrue(run("JupyterExecuteSelectedTextInConsoleAction", context(project, editor)))
    // takeIfBacked turns the plain file into the backed notebook file, which is the key the
    // service uses to find the console view.
    val view = service.getConsoleView(BackedNotebookVirtualFile.takeIfBacked(file))!!
    // The console keeps its own notebook; after one run it holds one cell with the selected code
    // and its output, "42" from 6 * 7, trimmed of the trailing newline.
    val cell = BackedNotebookVirtualFile.takeIfBacked(view.consoleNotebookFile)!!.notebook.json.path("cells").single()
    assertEquals("print(6 * 7)", cell.path("source").asText())
    assertEquals("42", cell.path("outputs")[0].path("text").asText().trim())

    val history = view.historyViewer
    history.caretModel.moveToOffset(history.document.text.indexOf("print"))
    // With the notebook editor in context the insert action is not performed; it needs the caret
    // in the console's history viewer.
    assertFalse(run("JupyterConsoleInsertToMainNotebookAction", context(project, editor)), "not in a console")
    assertTrue(run("JupyterConsoleInsertToMainNotebookAction", context(project, history)))
    val cells = BackedNotebookVirtualFile.takeIfBacked(file)!!.notebook.json.path("cells").map { it.path("source").asText() }
    // The console cell is appended after the notebook's two cells, so the code now appears twice.
    assertEquals(listOf("# Title", "print(6 * 7)", "print(6 * 7)"), cells)

    // One event built on the history viewer's context is used for both save and restart.
    val event = AnActionEvent(context(project, history), Presentation(), "JupyterConsolePanel")
    JupyterConsoleSaveDocumentAction(view).actionPerformed(event)
    // Save writes the console notebook to .idea/Notebook.ipynb in the project dir, and its first
    // cell holds the executed code.
    val saved = getJackson().readTree(Files.readString(dir.resolve(".idea/Notebook.ipynb")))
    assertEquals("print(6 * 7)", saved.path("cells")[0].path("source").asText())

    // Restart puts a new view in the old one's place for the notebook, drops the service entry for
    // the old console notebook file, and leaves a single tab in the tool window.
    JupyterConsoleRestartAction(view).actionPerformed(event)
    assertNotSame(view, service.getConsoleView(BackedNotebookVirtualFile.takeIfBacked(file)))
    assertNull(service.getConsoleView(BackedNotebookVirtualFile.takeIfBacked(view.consoleNotebookFile)))
    val tabs = ToolWindowManager.getInstance(project).getToolWindow(JupyterConsoleService.TOOL_WINDOW_ID)!!.contentManager.contents
    assertEquals(1, tabs.size, "the restarted console replaces the old tab")
  }

  @Test
  fun `the console opens only for notebooks with a Python kernel, then is reused`() {
    val project = Host.openProject(dir.toString())
    val r = notebook("r.ipynb", "R")
    // The action is not performed for an R notebook, so no console is opened.
    assertFalse(run("JupyterPyOpenConsoleAction", context(project, EditorImpl(Document(""), project, r))))

    val file = notebook("b.ipynb", "python")
    val editor = notebookEditor(project, file)
    assertTrue(run("JupyterPyOpenConsoleAction", context(project, editor)))
    val view = service.getConsoleView(BackedNotebookVirtualFile.takeIfBacked(file))!!
    // A second open succeeds but keeps the same view instead of creating another one.
    assertTrue(run("JupyterPyOpenConsoleAction", context(project, editor)))
    assertEquals(view, service.getConsoleView(BackedNotebookVirtualFile.takeIfBacked(file)))
    // JupyterConsoleShowAction is refused while the notebook already has a console.
    assertFalse(run("JupyterConsoleShowAction", context(project, editor)), "a console exists already")

    val typed = "print('from the console')"
    view.editorDocument.setText(typed)
    // Running the typed input clears the console's input document and adds the text to the history
    // viewer.
    view.myJupyterConsoleActionHandler.runExecuteAction(view)
    assertEquals("", view.editorDocument.text)
    assertTrue(view.historyViewer.document.text.contains(typed))
  }
}
