/*
 * Drives a Python notebook against a locally started kernel to check the Jupyter Variables tool
 * window and the inline values in the editor. Each test goes through withNotebook, which writes a
 * one-cell notebook, opens the project and its editor, starts the kernel and ties its session to
 * the file, and closes the project even when the test throws. Cells run through runCell, which
 * executes the code and then waits for background work. Assertions read the tool window's single
 * tab through tabs, panel and rows, and awaitRows polls where rows arrive late. Toolbar actions
 * are picked by position, so the tests depend on their order in the group.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterLocalKernel
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentManager
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterRestartKernelListener
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerExecution
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerFinished
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStarting
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerState
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStateListener
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterVarsToolWindowPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/** The Variables tool window and inline values of a Python notebook, on a real kernel (Debian's python3-ipykernel). */
class JupyterVariablesTest {
  /**
   * The notebook is written before the project opens, so the notebook file system can find it by
   * path. Its cell already holds "x = math.pi", which is the line the first test looks up to place
   * the inline value.
   */
  private fun withNotebook(folder: Path, test: (Project, VirtualFile, Editor) -> Unit) {
    val path = Files.writeString(folder.resolve("v.ipynb"), """{"cells": [
      {"cell_type": "code", "execution_count": null, "metadata": {}, "outputs": [], "source": ["import math\n", "x = math.pi\n", "def f(): pass"]}],
      "metadata": {"kernelspec": {"name": "python3", "language": "python", "display_name": "Python 3"}}, "nbformat": 4, "nbformat_minor": 4}""")
    // The project is opened outside the try, so the finally block closes only a project that did
    // open.
    val project = Host.openProject(folder.toString())
    try {
      // use closes the kernel when the test body returns or throws, and that happens before the
      // project is closed in finally.
      JupyterLocalKernel.start(python = "/usr/bin/python3").use { kernel ->
        val file = VirtualFileManager.getInstance().getFileSystem("notebook")!!.findFileByPath(path.toString())!!
        // openFile returns every editor opened for the file. single() fails unless there is
        // exactly one, and the cast fails unless that one is a TextEditor.
        val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
        // The kernel's session is tied to the file before any cell runs, and every later
        // JupyterMessageResultWaiter in these tests is built from the project and file alone.
        JupyterMessageResultWaiter.registerKernel(file, kernel.session)
        test(project, file, editor)
      }
    }
    finally {
      Host.closeProject(project)
    }
  }

  /** Runs [code] as a cell the person runs, and waits for the tab's update that follows it (its rows are rebuilt in the background). */
  private fun runCell(project: Project, file: VirtualFile, code: String) {
    // executeAndWait suspends, so runBlocking holds the test thread until it returns. The default
    // Options are used here, unlike the silentExecution option that tests use to set values.
    runBlocking { JupyterMessageResultWaiter(project, file, code, null, null).executeAndWait(JupyterExecutionTask.Options()) }
    // The wait for background work after execution is what lets callers read rows straight away.
    // awaitRows still covers the first fill.
    Host.awaitBackgroundWork(project)
  }

  /** Waits up to 20 s for the rows of the session's view to satisfy [condition]. */
  private fun awaitRows(project: Project, condition: (List<String>) -> Boolean) {
    // The deadline is 20 000 ms from now.
    val deadline = System.currentTimeMillis() + 20_000
    // Polls every 50 ms. runCatching counts a throw from rows (no tab yet, or a null view) as not
    // ready instead of failing early.
    while (System.currentTimeMillis() < deadline && !runCatching { condition(rows(project)) }.getOrDefault(false)) Thread.sleep(50)
    // The check runs once more after the loop, so a timeout fails with the current rows in the
    // message. If the tab never appeared, this call throws instead.
    assertTrue(condition(rows(project)), "${rows(project)}")
  }

  /**
   * The "Jupyter" tool window must exist; !! fails the test otherwise.
   */
  private fun tabs(project: Project): ContentManager = ToolWindowManager.getInstance(project).getToolWindow("Jupyter")!!.contentManager
  /**
   * single() makes panel fail whenever the tool window does not have exactly one tab.
   */
  private fun panel(project: Project) = tabs(project).contents.single().component as JupyterVarsToolWindowPanel
  /**
   * variablesView is null for a remote server, as the second test shows, so rows throws in that
   * case.
   */
  private fun rows(project: Project) = panel(project).variablesView!!.rows
  /**
   * Collects only after-line-end inlays drawn by an InlineDebugRendererBase across the whole
   * document, which are the inline values.
   */
  private fun inlays(editor: Editor) = editor.inlayModel.getAfterLineEndElementsInRange(0, editor.document.textLength, InlineDebugRendererBase::class.java)

  @Test
  fun `a run cell fills the session's tab, and refresh, simplified view and values policy act on the kernel's values`(@TempDir folder: Path) =
    withNotebook(folder) { project, file, editor ->
      runCell(project, file, "import math\nx = math.pi\ndef f(): pass")
      // Rows are compared by prefix, so the digits of pi after 3.14159 don't matter.
      awaitRows(project) { rows -> rows.any { it.startsWith("x = 3.14159") } }
      // The simplified view (on by default) hides the module and the function.
      assertTrue(rows(project).none { it.startsWith("math") || it.startsWith("f ") }, "${rows(project)}")
      // The assignment's line shows x's value inline.
      val line = editor.document.text.lines().indexOf("x = math.pi")
      // Exactly one inlay, and it sits on the line index of "x = math.pi". The import and def
      // lines get none.
      assertEquals(listOf(line), inlays(editor).map { editor.document.getLineNumber(it.offset) })

      // The toolbar component carries its ActionToolbar as a client property. Refresh must be the
      // first child, and the second must be a group whose first entry toggles the simplified view
      // and whose second is a group of value-loading policies.
      val actions = (panel(project).toolbar!!.getClientProperty(ActionToolbar::class.java) as ActionToolbar).actionGroup.getChildren(null)
      // runAction must report that the action ran in the project and file data context, or the
      // test fails.
      fun run(action: AnAction) = assertTrue(Host.runAction(action, Host.dataContext(project, file)))
      // Refresh reads the kernel again: a value set outside a run cell shows.
      runBlocking { JupyterMessageResultWaiter(project, file, "x = 2", null, null).executeAndWait(JupyterExecutionTask.Options.silentExecution()) }
      // Rows are read right after this call, so the refresh must have rebuilt them by the time
      // runAction returns.
      run(actions.first())
      assertTrue("x = 2" in rows(project), "${rows(project)}")
      val settings = (actions[1] as DefaultActionGroup).getChildren(null)
      // Turns the simplified view off. The refresh that follows rebuilds the rows with the module
      // and the function included.
      run(settings[0])
      run(actions.first())
      assertTrue(rows(project).any { it.startsWith("math = ") } && rows(project).any { it.startsWith("f = ") }, "${rows(project)}")
      // The kernel's own names (In, Out, exit, ...) stay out even then.
      assertTrue(rows(project).none { it.startsWith("In = ") || it.startsWith("exit = ") }, "${rows(project)}")
      // On demand: only names and types are read.
      run((settings[1] as DefaultActionGroup).getChildren(null).single { it.templateText == "ON_DEMAND" })
      run(actions.first())
      assertTrue("x = " in rows(project), "${rows(project)}")
      // Turns the simplified view back on and the policy back to SYNC, the state this test started
      // from.
      run(settings[0])
      run((settings[1] as DefaultActionGroup).getChildren(null).single { it.templateText == "SYNC" })
    }

  @Test
  fun `one tab per session, removed on kernel restart or server end, and a remote server gets a warning`(@TempDir folder: Path) =
    withNotebook(folder) { project, file, _ ->
      runCell(project, file, "y = 1")
      // Two runs in one session must still give one tab, and the row shows the second run's value.
      runCell(project, file, "y = 2")
      awaitRows(project) { "y = 2" in it }
      assertEquals(1, tabs(project).contentCount)
      val notebook = BackedNotebookVirtualFile.find(file)!!
      // Publishes the restart-kernel event on the application bus, as the restart action would.
      // The tab is checked right after, with no wait.
      ApplicationManager.getApplication().messageBus.syncPublisher(JupyterRestartKernelListener.TOPIC).inActionPerformed(notebook)
      assertEquals(0, tabs(project).contentCount)
      // A managed server's end removes the tab too.
      val listeners = mutableListOf<JupyterServerStateListener>()
      // The fake server execution reports Starting and keeps every listener it is given, so the
      // test can send Finished itself. stopServer completes at once.
      JupyterRuntimeService.getInstance(project).setRuntime(notebook, ManagedJupyterServerNotebookSessionSettings(object : JupyterServerExecution {
        override val state: JupyterServerState = JupyterServerStarting
        override fun addStateListener(listener: JupyterServerStateListener) { listeners += listener }
        override fun stopServer() = CompletableFuture.completedFuture(null)
      }))
      // A run under the new runtime opens a new tab, which the stored listeners can then remove.
      runCell(project, file, "y = 4")
      assertEquals(1, tabs(project).contentCount)
      listeners.forEach { it.stateChanged(JupyterServerFinished) }
      assertEquals(0, tabs(project).contentCount)
      // Plain session settings with a server URL make the session remote. Its tab still appears,
      // but it carries a message in place of a variables view.
      JupyterRuntimeService.getInstance(project).setRuntime(notebook, JupyterNotebookSessionSettings("http://203.0.113.7:8888"))
      runCell(project, file, "y = 3")
      assertEquals(1, tabs(project).contentCount)
      assertNull(panel(project).variablesView)
      assertTrue(panel(project).message!!.contains("remote"))
    }

  @Test
  fun `the installer hooks inline values into a notebook editor, so a refreshed frame paints them`(@TempDir folder: Path) =
    withNotebook(folder) { project, file, editor ->
      runBlocking { JupyterMessageResultWaiter(project, file, "x = 5", null, null).executeAndWait(JupyterExecutionTask.Options.silentExecution()) }
      // Builds a variables view straight from a frame on the file's accessor, without the tool
      // window. The frame info strings are empty, and the last argument is null.
      val service = project.service<JupyterRuntimeEnvService>()
      val accessor = service.getFrameAccessor(file)!!
      service.createVariablesView(file, PyStackFrame(project, accessor, PyStackFrameInfo("", "", "", null), null))
      // The only inlay shows the value from the silent run above.
      assertEquals(listOf("x = 5"), inlays(editor).map { (it.renderer as InlineDebugRendererBase).getPresentation().toString() })
    }
}
