package com.intellij.jupyter.py.editor.actions

import com.intellij.codeInsight.editorActions.moveUpDown.moveStatement
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

class JupyterPyStatementMoverTest {
  /**
   * JUnit fills this before each test; the notebooks are written here and the project is opened on
   * it.
   */
  @TempDir lateinit var folder: Path
  private val project by lazy { Host.openProject(folder.toString()) }
  private lateinit var editor: Editor
  /**
   * Gives each notebook in a test its own file name (n1.ipynb, n2.ipynb, ...), so a second open in
   * the same test doesn't overwrite the first file.
   */
  private var opened = 0

  @AfterEach
  fun close() = Host.closeProject(project)

  /** Opens a notebook of these code cells (shown as "#%%" + source each) with the caret on [caretLine]. */
  private fun open(vararg cells: String, caretLine: Int) {
    // The joinToString prefix and postfix wrap the cells array, and Jackson's writeValueAsString
    // turns each source into a JSON string literal, so newlines and quotes in the cell text stay
    // valid JSON.
    val json = cells.joinToString(",", """{"nbformat": 4, "nbformat_minor": 5, "metadata": {}, "cells": [""", "]}") { source ->
      """{"cell_type": "code", "metadata": {}, "outputs": [], "source": ${com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(source)}}"""
    }
    val origin = Files.writeString(folder.resolve("n${++opened}.ipynb"), json)
    val file = VirtualFileManager.getInstance().findFileByUrl("notebook://$origin")!!
    editor = Host.dataContext(project, file).getData(CommonDataKeys.EDITOR.name) as Editor
    editor.caretModel.moveToOffset(editor.document.getLineStartOffset(caretLine))
  }

  /** Move Statement Down (or Up) as the host's action does it, through the registered movers. */
  private fun move(down: Boolean): String {
    moveStatement(editor, PsiManager.getInstance(project).findFile(editor.virtualFile!!)!!, down)
    // Returns the whole document, markers included, so one assertion checks both cells at once.
    return editor.document.text
  }

  @Test
  fun `a statement moves whole within its cell, then into the next cell and back`() {
    open("for i in r:\n    f(i)\nx = 1", "y = 2", caretLine = 1)
    assertEquals("#%%\nx = 1\nfor i in r:\n    f(i)\n#%%\ny = 2", move(down = true))
    // The for is now the last statement of cell one, so the next Down takes it over the second
    // marker to the top of cell two.
    assertEquals("#%%\nx = 1\n#%%\nfor i in r:\n    f(i)\ny = 2", move(down = true))
    // Up from the top of cell two returns it to the end of cell one, which gives the text of the
    // first move again.
    assertEquals("#%%\nx = 1\nfor i in r:\n    f(i)\n#%%\ny = 2", move(down = false))
  }

  @Test
  fun `a statement first reaches its cell's edge before it leaves the cell`() {
    // Cell one ends with a newline, so its document has a blank line after a = 1; the first Down
    // only moves a = 1 past that blank line, and only the second one crosses the marker.
    open("a = 1\n", "b = 2", caretLine = 1)
    assertEquals("#%%\n\na = 1\n#%%\nb = 2", move(down = true))
    assertEquals("#%%\n\n#%%\na = 1\nb = 2", move(down = true))

    // Lines are "#%%", x = 1, "#%%", blank, y = 2, so the caret is on y = 2; the first Up passes
    // the blank line and the second crosses the marker into cell one.
    open("x = 1", "\ny = 2", caretLine = 4)
    assertEquals("#%%\nx = 1\n#%%\ny = 2\n", move(down = false))
    assertEquals("#%%\nx = 1\ny = 2\n#%%\n", move(down = false))
  }

  @Test
  fun `cell markers, statements over two cells and statements leaving their block stay`() {
    open("x = 1", "y = 2", caretLine = 2)
    val text = editor.document.text
    assertEquals(text, move(down = false))
    assertEquals(text, move(down = true))

    open("x = 0\ndef f():\n    a = 1", "    b = 2", caretLine = 2)
    assertEquals(editor.document.text, move(down = false))

    // The caret is on y = 2, the only statement of the if block, so Up would take it out of its
    // block and the text stays.
    open("x = 1\nif x:\n    y = 2", caretLine = 3)
    assertEquals("#%%\nx = 1\nif x:\n    y = 2", move(down = false))
    editor.caretModel.moveToOffset(editor.document.getLineStartOffset(1))
    assertEquals("#%%\nif x:\n    y = 2\nx = 1", move(down = true))
  }
}
