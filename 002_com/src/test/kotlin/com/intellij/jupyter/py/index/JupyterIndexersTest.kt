package com.intellij.jupyter.py.index

import com.intellij.notebook.editor.BackFileViewProvider
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer
import com.intellij.psi.impl.cache.impl.todo.LexerBasedTodoIndexer
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry
import com.intellij.psi.search.UsageSearchContext
import com.intellij.util.indexing.FileContent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.PluginRegistry
import java.nio.file.Files
import java.nio.file.Path

class JupyterIndexersTest {
  @TempDir lateinit var dir: Path

  private val notebook = """{"nbformat": 4, "nbformat_minor": 5, "metadata": {},
    "cells": [{"cell_type": "code", "source": ["alpha = 1  # TODO: rename\n", "print(alpha)"], "outputs": []},
              {"cell_type": "markdown", "source": "Some *notes*"}]}"""

  /**
   * single fails the test when no extension, or more than one, is declared for the Jupyter file
   * type.
   */
  private fun indexer(point: String): Any =
    PluginRegistry.instantiate(PluginRegistry.extensionsOf(point).single { it.attributes["filetype"] == "Jupyter" }, null)

  private fun file(name: String, text: String): VirtualFile =
    LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve(name), text))!!

  @BeforeEach fun pyCharm() { System.setProperty("idea.platform.prefix", "Python") }
  @AfterEach fun reset() { System.clearProperty("idea.platform.prefix") }

  @Test
  fun `ids and TODOs come from the notebook's cell source, not its JSON`() {
    val content = FileContent(file("a.ipynb", notebook))
    val ids = (indexer("com.intellij.idIndexer") as LexingIdIndexer).map(content)
    assertEquals(UsageSearchContext.IN_CODE, ids[IdIndexEntry("alpha", true)])
    assertEquals(UsageSearchContext.IN_COMMENTS, ids[IdIndexEntry("rename", true)])
    // cell_type occurs only as a JSON key, so it must have no entry at all.
    assertNull(ids[IdIndexEntry("cell_type", true)], "JSON keys are not code")

    val todos = (indexer("com.intellij.todoIndexer") as LexerBasedTodoIndexer).map(FileContent(file("b.ipynb", notebook)))
    assertEquals(mapOf(TodoIndexEntry("\\btodo\\b.*", false) to 1), todos)
  }

  @Test
  fun `a back file with a front is left to the front, bad JSON and other IDEs give nothing`() {
    val todo = indexer("com.intellij.todoIndexer") as LexerBasedTodoIndexer
    val back = file("c.ipynb", notebook)
    back.putUserData(BackFileViewProvider.FRONT_FILE_KEY, file("front.ipynb", notebook))
    assertTrue(todo.map(FileContent(back)).isEmpty())

    // readNotebook gives null instead of throwing when the JSON is cut off.
    assertNull(JupyterFileUtils.readNotebook("bad.ipynb", "[1, 2"))
    // The id indexer gives an empty map for a file whose JSON can't be parsed, rather than
    // failing.
    assertTrue((indexer("com.intellij.idIndexer") as LexingIdIndexer).map(FileContent(file("d.ipynb", "{oops"))).isEmpty())

    System.setProperty("idea.platform.prefix", "idea")
    assertTrue(todo.map(FileContent(file("e.ipynb", notebook))).isEmpty())
  }

  @Test
  fun `the back view of a notebook is fronted by its notebook file, whose source the indexers read`() {
    val back = file("f.ipynb", notebook)
    val project = standin.host.Host.openProject(dir.toString())
    val chooser = org.jetbrains.plugins.notebooks.jupyter.JupyterFileViewProviderFactory.Chooser.EP_NAME.extensionList.single()
    // The single Chooser accepts the plain .ipynb file, and the provider it creates is a
    // BackFileViewProvider whose front is a notebook file.
    assertTrue(chooser.isApplicable(back, true))
    val provider = chooser.createFileViewProvider(back, null, com.intellij.psi.PsiManager.getInstance(project), true) as BackFileViewProvider
    val front = provider.getFrontVirtualFile() as org.jetbrains.plugins.notebooks.core.impl.file.NotebookVirtualFile
    // The front's originFile is the back file itself, which links the two views of one notebook.
    assertEquals(back, front.originFile)

    // Indexing the front gives the same code ids as the cells of the notebook.
    val ids = (indexer("com.intellij.idIndexer") as LexingIdIndexer).map(FileContent(front))
    assertEquals(UsageSearchContext.IN_CODE, ids[IdIndexEntry("alpha", true)])

    // Once the prefix isn't Python, the provider gives no front file, so it checks the prefix each
    // time it is asked.
    System.setProperty("idea.platform.prefix", "idea")
    assertNull(provider.getFrontVirtualFile())
  }
}
