/*
 * Tests the filters the error-output providers give for a ZeroDivisionError in a notebook editor.
 * notebookEditor opens a project, writes a two-cell notebook whose second cell has execution count
 * 2, and returns an editor on its document. The first filter turns a "Cell In[n], line m"
 * traceback line into a link to that cell's line. The second turns a ModuleNotFoundError into an
 * install item. A notebook with a non-Python kernel gets no filters at all.
 */
package com.intellij.jupyter.py.editor

import com.intellij.execution.filters.Filter
import com.intellij.jupyter.core.jupyter.editor.outputs.error.JupyterErrorOutputFiltersProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFileSystem
import org.jetbrains.plugins.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import org.jetbrains.plugins.notebooks.ui.editor.actions.command.mode.currentMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class JupyterErrorOutputTest {
  @TempDir lateinit var dir: Path

  /**
   * The kernel string is both the kernelspec name and its language, and it also names the file, so
   * each kernel gets its own notebook.
   */
  private fun notebookEditor(kernel: String): EditorImpl {
    val json = """{"nbformat": 4, "nbformat_minor": 5, "metadata": {"kernelspec": {"name": "$kernel", "language": "$kernel"}},
      "cells": [{"cell_type": "code", "execution_count": 1, "source": "a = 1", "outputs": []},
                {"cell_type": "code", "execution_count": 2, "source": "x = 1\ny = 2\nz = 3", "outputs": []}]}"""
    val path = Files.writeString(dir.resolve("$kernel.ipynb"), json)
    val project = Host.openProject(dir.toString())
    val notebook = NotebookVirtualFileSystem.getNotebookVirtualFileSystem().findFileByPath(path.toString())!!
    return EditorImpl(FileDocumentManager.getInstance().getDocument(notebook)!!, project)
  }

  /**
   * Collects the filters of every registered provider, in order, for one error name and message.
   */
  private fun filters(editor: EditorImpl): List<Filter> =
    JupyterErrorOutputFiltersProvider.EP_NAME.extensionList.flatMap { it.getFilters(editor, "ZeroDivisionError", "division by zero") }

  @Test
  fun `a traceback line links to its cell and line, and the click lands there in edit mode`() {
    val editor = notebookEditor("python3")
    // The destructuring needs at least two filters: the link filter first, then the install
    // filter.
    val (link, install) = filters(editor)
    val text = "ZeroDivisionError\nCell In[2], line 2\n"
    val line = "Cell In[2], line 2"
    // The offset given is the end of the line within the whole text. Worked number: the text has
    // 37 characters, so the end is 36, and 36 minus the 18 characters of the line gives 18, where
    // the line starts.
    val result = link.applyFilter(line, text.length - 1)!!.resultItems.single()
    assertEquals(text.indexOf(line), result.highlightStartOffset)
    assertEquals(line, text.substring(result.highlightStartOffset, result.highlightEndOffset))
    // A source line with an arrow is not a cell reference, so it gets no link.
    assertNull(link.applyFilter("----> 1 y = 1/0", 40))

    result.hyperlinkInfo!!.navigate(editor.project!!)
    assertEquals(editor.document.text.indexOf("y = 2"), editor.caretModel.offset)
    assertEquals(NotebookEditorMode.EDIT, editor.currentMode)

    assertNull(install.applyFilter("NameError: name 'x' is not defined", 40))
  }

  @Test
  fun `a missing module gets the install button right after the error name, other notebooks no filters`() {
    val (_, install) = filters(notebookEditor("python3"))
    val line = "ModuleNotFoundError: No module named 'numpy'"
    // The line is placed as if it ended at offset 100 + its length, so it starts at 100.
    // "ModuleNotFoundError:" has 20 characters, so the item starts at 120.
    val item = install.applyFilter(line, 100 + line.length)!!.resultItems.single()
    assertEquals(100 + "ModuleNotFoundError:".length, item.highlightStartOffset)
    assertTrue(filters(notebookEditor("ir")).isEmpty())
  }
}
