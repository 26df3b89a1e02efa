/*
 * Checks the whole DAP debug round trip for one notebook cell. The test writes a two-cell notebook
 * and starts a local kernel for it. It sets a Jupyter line breakpoint in the second cell and a
 * Python breakpoint in another file, then starts a session from a JupyterPythonDapRunProfile
 * through DapDebugRunner. It waits for the suspend context and checks the frame's notebook
 * position, the kernel's own debugInfo and inspectVariables replies, and the frame's child names.
 * Then it continues the thread and waits until both the XDebugger session and the adapter report
 * stopped. Every wait goes through waitFor, so a hang fails after a minute instead of blocking.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterLocalKernel
import com.intellij.jupyter.py.dap.protocol.debugInfo
import com.intellij.jupyter.py.dap.protocol.inspectVariables
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.dap.xdebugger.DapDebugRunner
import com.intellij.platform.dap.xdebugger.DapXDebugSessionState
import com.intellij.platform.dap.xdebugger.DapXSuspendContext
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.io.await
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyLineBreakpointType
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.ContinueArguments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon

/** Debugs a notebook cell over DAP on a real ipykernel (with debugpy), as the registered provider starts it. */
class JupyterDapDebugSessionTest {
  /**
   * Polls value every 50 ms until it returns non-null and returns that value; after 60 seconds it
   * throws with the given label. A condition that is only true or false must be turned into null
   * for false, as the takeIf calls below do.
   */
  private fun <T : Any> waitFor(what: String, value: () -> T?): T {
    val end = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < end) {
      value()?.let { return it }
      Thread.sleep(50)
    }
    error("timed out waiting for $what")
  }

  @Test
  fun `a cell stops at its breakpoint at the notebook line, shows its variables and the session ends with the cell`(@TempDir dir: Path) {
    val notebook = dir.resolve("analysis.ipynb")
    // The editor text of the notebook: a first cell (lines 0-1) and the debugged cell (lines 2-5, its marker first).
    Files.writeString(notebook, "import math\nz = 0\n#%%\nx = 1\ny = x + 1\nprint(y)")
    val file = BackedNotebookVirtualFile(LocalFileSystem.getInstance().findFileByPath(notebook.toString())!!)
    val cell = NotebookIntervalPointer { NotebookCellLines.Interval(1, NotebookCellLines.CellType.CODE, 2..5, hasMarker = true) }
    val project = Host.openProject(dir.toString())
    JupyterLocalKernel.start(python = "/usr/bin/python3").use { kernel ->
      JupyterExecutionManager.getInstance(project, file).session = kernel.session
      val breakpoints = XDebuggerManager.getInstance(project).breakpointManager
      breakpoints.addLineBreakpoint(JupyterLineBreakpointType(), file.file.url, 4, null)
      // A Python breakpoint in another file, which the session's Python handler takes: the cell's breakpoint stays.
      val helper = Files.writeString(dir.resolve("helper.py"), "def helper():\n  return 1\n")
      // Both breakpoints exist before the session starts, so the session sees them when it sends
      // its breakpoints.
      breakpoints.addLineBreakpoint(PyLineBreakpointType(), LocalFileSystem.getInstance().findFileByPath(helper.toString())!!.url, 0, null)

      val profile = JupyterPythonDapRunProfile(file, cell, kernel.session)
      val session = runBlocking { DapDebugRunner.startSession(ExecutionEnvironment(Executor("Debug"), profile, project)) }
      val process = session.debugProcess as JupyterPythonDapDebugProcess

      // The cast expects the suspend context of the DAP bridge, which holds frames per thread id.
      val context = waitFor("the breakpoint") { session.suspendContext } as DapXSuspendContext
      val thread = context.activeThread!!
      val frame = context.frames.getValue(thread.id).first()
      assertEquals(XSourcePosition(file.file, 4), frame.getSourcePosition())
      // The kernel's own requests: its breakpoints (line 2 of the cell's code) and its variables.
      val info = runBlocking { process.commandProcessor.execute { debugInfo() } }
      assertEquals(listOf(2), info.breakpoints.single().breakpoints.map { it.line })
      val inspected = runBlocking { process.commandProcessor.execute { inspectVariables("") } }
      // The message prints the whole variable list, so a failure shows what the kernel did return.
      assertTrue(inspected.variables.any { it.name == "x" && it.value == "1" }, "${inspected.variables}")

      // The future completes only when a batch arrives marked last. The names of all earlier
      // batches are gathered in collected before that, and an error message completes it with an
      // AssertionError instead.
      val names = CompletableFuture<List<String>>()
      frame.computeChildren(object : XCompositeNode {
        val collected = mutableListOf<String>()
        override fun addChildren(children: XValueChildrenList, last: Boolean) {
          collected += children.values.map { it.name }
          if (last) names.complete(collected)
        }
        override fun setErrorMessage(errorMessage: String) { names.completeExceptionally(AssertionError(errorMessage)) }
        override fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: Any?) {}
      })
      // get throws a TimeoutException if no last batch arrives within 60 seconds.
      val variables = names.get(60, TimeUnit.SECONDS)
      assertTrue("x" in variables, "$variables")
      // The frame's children must be plain variables, with no grouping entry whose name starts
      // with "special variables".
      assertTrue(variables.none { it.startsWith("special variables") }, "$variables")

      // Sends continue for the stopped thread straight to the adapter's server. With no further
      // breakpoint in the cell, the cell runs to its end, and that should end the session.
      runBlocking { process.commandProcessor.execute { server.continue_(ContinueArguments().apply { threadId = thread.id }).await() } }
      waitFor("the end of the session") { session.isStopped.takeIf { it } }
      // The adapter's state is checked on its own after the session stops, because the two can
      // reach their stopped state at different times.
      waitFor("the adapter to close") { (process.sessionState.value == DapXDebugSessionState.Stopped).takeIf { it } }
      assertEquals(emptyList<String>(), session.errors)
    }
    // Runs after use has closed the kernel, so the project is closed last.
    Host.closeProject(project)
  }
}
