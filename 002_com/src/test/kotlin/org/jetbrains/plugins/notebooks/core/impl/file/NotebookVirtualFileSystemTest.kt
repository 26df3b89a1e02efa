/*
 * Checks the notebook virtual file system, which shows an .ipynb file as text with #%% cell
 * markers and writes edits back as notebook JSON. Each test writes its origin file into a
 * temporary folder and looks it up through the file system registered under the notebook protocol.
 * It then inspects the document, the notebook model or the saved JSON. Before each test a second
 * temporary folder is set as the host configuration path, and that property is cleared afterwards.
 * TWO_CELLS is also the base notebook for the cell action tests.
 */
package org.jetbrains.plugins.notebooks.core.impl.file

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path

/**
 * One code cell with execution count 3 and one stdout output line, then a markdown cell. As text
 * it reads #%%\nprint(1)\n#%% md\n# Title.
 */
const val TWO_CELLS = """{"cells": [
  {"cell_type": "code", "execution_count": 3, "metadata": {}, "outputs": [{"output_type": "stream", "name": "stdout", "text": ["1\n"]}], "source": ["print(1)"]},
  {"cell_type": "markdown", "metadata": {}, "source": ["# Title"]}],
 "metadata": {"kernelspec": {"name": "python3", "language": "python", "display_name": "Python 3"}}, "nbformat": 4, "nbformat_minor": 4}"""

class NotebookVirtualFileSystemTest {
  @TempDir lateinit var folder: Path
  private val project by lazy { Host.openProject(folder.toString()) }
  /**
   * Fetched by protocol name on each access; the cast fails if another file system is registered
   * under that name.
   */
  private val nbfs get() = VirtualFileManager.getInstance().getFileSystem("notebook") as NotebookVirtualFileSystem

  @TempDir lateinit var config: Path

  @BeforeEach
  fun config() { System.setProperty("host.config.path", config.toString()) }

  @AfterEach
  fun close() {
    Host.closeProject(project)
    System.clearProperty("host.config.path")
  }

  /**
   * Writes the text to a file of that name in the temporary folder, replacing any earlier content,
   * and returns its path.
   */
  private fun notebook(name: String, text: String): Path = folder.resolve(name).also { Files.writeString(it, text) }

  @Test
  fun `a notebook edited as text is saved back to its origin as ipynb JSON`() {
    val origin = notebook("a.ipynb", TWO_CELLS)
    // Reading the lazy property opens the project before the file is looked up.
    project
    val file = nbfs.findFileByPath(origin.toString())!!
    // A second lookup of the same path must return the cached instance.
    assertSame(file, nbfs.findFileByPath(origin.toString()))
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    assertEquals("#%%\nprint(1)\n#%% md\n# Title", document.text)

    // Prepends a new code cell, so the saved notebook gains a third cell at the front.
    document.setText("#%%\nx = 2\n" + document.text)
    FileDocumentManager.getInstance().saveDocument(document)

    val json = ObjectMapper().readTree(origin.toFile())
    assertEquals(listOf("code", "code", "markdown"), json["cells"].map { it["cell_type"].asText() })
    assertEquals("x = 2", json["cells"][0]["source"].joinToString("") { it.asText() })
    // The new cell starts with a null execution count and an empty outputs array.
    assertTrue(json["cells"][0]["execution_count"].isNull)
    assertEquals(0, json["cells"][0]["outputs"].size())
    // The cell pasted above moves the first one down: it keeps its own count and output.
    assertEquals(3, json["cells"][1]["execution_count"].asInt())
    assertEquals("1\n", json["cells"][1]["outputs"][0]["text"][0].asText())
    // After saving, the document must have nothing pending.
    assertFalse(FileDocumentManager.getInstance().isFileModified(file))
  }

  @Test
  fun `a change of the notebook is written on saving all, and dropped when its origin is deleted`() {
    val origin = notebook("b.ipynb", TWO_CELLS)
    project
    val file = nbfs.findFileByPath(origin.toString())!!
    // Loads the document before the model is changed.
    FileDocumentManager.getInstance().getDocument(file)
    // Changing the model alone, without editing the text, must mark the file as modified.
    file.notebook.cells[0].executionCount = null
    assertTrue(nbfs.isModified(file))
    FileDocumentManager.getInstance().saveAllDocuments()
    assertTrue(ObjectMapper().readTree(origin.toFile())["cells"][0]["execution_count"].isNull)

    // Publishes a delete event for the local origin on the file change topic. After that, the
    // notebook file must not report itself as modified.
    ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
      .after(listOf(VFileDeleteEvent(null, LocalFileSystem.getInstance().findFileByPath(origin.toString())!!)))
    assertFalse(nbfs.isModified(file))
  }

  @Test
  fun `an empty origin is filled from the template, and bad JSON gives no notebook`() {
    val empty = notebook("new.ipynb", "")
    // An empty origin yields a notebook whose source is one empty code cell. The template is also
    // written into the origin, which then holds a kernelspec.
    assertEquals("#%%\n", nbfs.findFileByPath(empty.toString())!!.notebook.asSource())
    assertTrue(Files.readString(empty).contains("\"kernelspec\""))
    // Malformed JSON makes the lookup return null instead of a file.
    assertNull(nbfs.findFileByPath(notebook("bad.ipynb", "{not json").toString()))
  }

  @Test
  fun `an index file is cached until the notebook itself is loaded`() {
    val origin = notebook("c.ipynb", TWO_CELLS)
    val back = LocalFileSystem.getInstance().findFileByPath(origin.toString()) as VirtualFileImpl
    // Index file for the local backing file, created and cached before any notebook is loaded for
    // it.
    val index = nbfs.getOrCreateIndexFile(back)
    assertSame(index, nbfs.getOrCreateIndexFile(back))
    nbfs.findFileByPath(origin.toString())
    // Loading the notebook makes the next call return a different index object.
    assertNotSame(index, nbfs.getOrCreateIndexFile(back))
  }
}
