/*
 * Exercises the notebook conversion actions on real files in a temporary project folder: the
 * nbconvert export group and its per-format actions, script to notebook, and notebook to script.
 * setUp points Host at a temporary config folder and an interpreter path through system properties
 * before the lazy project opens, and tearDown clears them. The run helper writes a file, builds a
 * data context for it, runs the found action and waits for background work, so each assertion can
 * read the output files right after it.
 */
package com.intellij.jupyter.py.actions.convert

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.vfs.LocalFileSystem
import org.jetbrains.plugins.notebooks.core.impl.file.TWO_CELLS
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Background
import standin.host.Host
import standin.host.HostLog
import java.nio.file.Files
import java.nio.file.Path

class ConvertActionsTest {
  @TempDir lateinit var folder: Path
  /**
   * A second temporary directory, apart from the project folder, passed as the config path in
   * setUp.
   */
  @TempDir lateinit var config: Path
  private val project by lazy { Host.openProject(folder.toString()) }

  @BeforeEach
  fun setUp() {
    System.setProperty("host.config.path", config.toString())
    System.setProperty("host.python.sdk", "/usr/bin/python3")
  }

  @AfterEach
  fun tearDown() {
    Host.closeProject(project)
    System.clearProperty("host.config.path")
    System.clearProperty("host.python.sdk")
  }

  /**
   * Writes text to name in the project folder, overwriting any file of that name, and returns the
   * Boolean from Host.runAction only after Background.awaitIdle, so output written in the
   * background is on disk. The !! throws if findAction knows no such id in this context.
   */
  private fun run(id: String, name: String, text: String): Boolean {
    val file = folder.resolve(name).also { Files.writeString(it, text) }
    val context = Host.dataContext(project, LocalFileSystem.getInstance().findFileByPath(file.toString()))
    val ran = Host.runAction(Host.findAction(id, context)!!, context)
    Background.awaitIdle()
    return ran
  }

  @Test
  fun `the export group offers the main formats first and runs nbconvert for the one picked`() {
    val group = ActionManager.getInstance().getAction("ConvertJupyterByNbConverterActionGroup") as ActionGroup
    val children = group.getChildren(null)
    // getChildren(null) lists the group without an event; the first three must be the markdown,
    // pdf and html actions in that order, followed by a separator.
    assertEquals(listOf("markdown", "pdf", "html"), children.take(3).map { (it as ConvertJupyterByNbConverterAction).format })
    assertTrue(children[3] is Separator)

    // Exporting a.ipynb to Markdown writes a.md beside it; both the code cell and the heading of
    // TWO_CELLS must appear in it.
    assertTrue(run("ConvertJupyterByNbConverterActionGroup/Markdown", "a.ipynb", TWO_CELLS))
    val markdown = Files.readString(folder.resolve("a.md"))
    assertTrue("print(1)" in markdown && "# Title" in markdown, markdown)
  }

  @Test
  fun `a failed export shows the error dialog with nbconvert's log and exit code`() {
    HostLog.events.clear()
    // "cells" is a number instead of a list, so the export is expected to fail; the returned
    // Boolean is ignored and only the logged dialog is checked.
    run("ConvertJupyterByNbConverterActionGroup/HTML", "bad.ipynb", "{\"cells\": 3}")
    // single requires exactly one dialog event with this title, which is why the log is cleared
    // first.
    val dialog = HostLog.events.single { it.startsWith("dialog \"Jupyter\"") }
    assertTrue("Could not export bad.ipynb to HTML" in dialog && "exit code 1" in dialog, dialog)
  }

  @Test
  fun `a script becomes a notebook, text before the first marker included`() {
    // "import math" comes before any "#%%" marker and must still become its own code cell; the
    // "#%% md" cell loses its leading "# " comment prefixes in the notebook.
    val script = "import math\n#%%\nx = math.pi\n#%% md\n# # Title\n# Some *text*"
    assertTrue(run("ConvertPythonToJupyterAction", "s.py", script))
    val cells = ObjectMapper().readTree(folder.resolve("s.ipynb").toFile())["cells"]
    assertEquals(listOf("code", "code", "markdown"), cells.map { it["cell_type"].asText() })
    assertEquals(listOf("import math", "x = math.pi", "# Title\nSome *text*"), cells.map { c -> c["source"].joinToString("") { it.asText() } })
  }

  @Test
  fun `a Python notebook becomes a script with markdown as comments, other notebooks are not converted`() {
    Files.writeString(folder.resolve("a.py"), "taken")
    assertTrue(run("ConvertJupyterToPythonAction", "a.ipynb", TWO_CELLS))
    // a.py already exists, so the script goes to a1.py and the file written first stays; TWO_CELLS
    // becomes a code cell followed by a Markdown cell written as comment lines.
    assertEquals("#%%\nprint(1)\n#%% md\n# # Title", Files.readString(folder.resolve("a1.py")))
    // Replacing "python" with "R" in the notebook text makes it a notebook of another language, so
    // no r.py may be written.
    run("ConvertJupyterToPythonAction", "r.ipynb", TWO_CELLS.replace("python", "R"))
    assertFalse(Files.exists(folder.resolve("r.py")))
  }
}
