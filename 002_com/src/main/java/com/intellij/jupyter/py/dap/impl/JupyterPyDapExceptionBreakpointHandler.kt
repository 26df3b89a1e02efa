package com.intellij.jupyter.py.dap.impl

import com.intellij.jupyter.py.dap.JupyterDebugExecutedCellStore
import com.intellij.jupyter.py.dap.protocol.dumpCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.util.io.await
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Line breakpoints of one type in a notebook debugged over DAP. The kernel knows each cell it ran
 * by the file it dumps the cell's code to (dumpCell), so [dumpAll] dumps every cell run under the
 * debugger, registers the dump files with the resolver and sets the breakpoints that fall in each
 * cell on its dump file, at lines relative to the cell's marker line (the code's first line is 1).
 * The session's handlers share [breakpoints], as a cell's dump file gets all its breakpoints at once.
 */
class JupyterPyDapExceptionBreakpointHandler(
  breakpointTypeClass: Class<out XBreakpointType<*, *>>,
  private val debugProcess: JupyterPythonDapDebugProcess,
  private val fileResolver: JupyterDapVirtualFileResolver,
  private val breakpoints: MutableSet<XLineBreakpoint<*>>,
) : XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {
  private val dumpPaths = ConcurrentHashMap<NotebookIntervalPointer, String>()
  private val cellsByDumpPath = ConcurrentHashMap<String, NotebookIntervalPointer>()
  private val dumpMutex = Mutex()

  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    if (breakpoints.add(breakpoint)) resend()
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    if (breakpoints.remove(breakpoint)) resend()
  }

  /** Before the session is set up, the breakpoints go out with the first [dumpAll]. */
  private fun resend() {
    if (debugProcess.isInited.get()) debugProcess.xDebugProcessScope.launch { dumpAll() }
  }

  suspend fun dumpAll() = dumpMutex.withLock {
    // Before the session registers its breakpoints, those of the project are sent with the dumps.
    if (!debugProcess.isInited.get()) {
      XDebuggerManager.getInstance(debugProcess.project).breakpointManager.allBreakpoints
        .filterIsInstance<XLineBreakpoint<*>>()
        .filterTo(breakpoints) { bp -> debugProcess.getBreakpointHandlers().any { it.breakpointTypeClass.isInstance(bp.type) } }
    }
    val notebook = debugProcess.jupyterState.notebookVirtualFile
    val store = JupyterDebugExecutedCellStore.getForFile(notebook)
    val notebookBreakpoints = breakpoints.filter { it.fileUrl == notebook.file.url }
    for (cell in store.cells) {
      val code = store.getText(cell) ?: continue
      val lines = cell.get()?.lines ?: continue
      val path = debugProcess.commandProcessor.execute { dumpCell(code).sourcePath }
      dumpPaths[cell] = path
      cellsByDumpPath[path] = cell
      fileResolver.register(JupyterDebugCellFile(path))
      val cellBreakpoints = notebookBreakpoints.filter { it.line in lines }.map { SourceBreakpoint().apply { line = it.line - lines.first } }
      debugProcess.commandProcessor.execute {
        server.setBreakpoints(SetBreakpointsArguments().apply {
          source = Source().apply { this.path = path }
          this.breakpoints = cellBreakpoints.toTypedArray()
        }).await()
      }
    }
  }

  /** The cell whose dump file is [path]; [cell], the running cell, when it is. */
  fun getCellIntervalForDebugFile(path: String?, cell: NotebookIntervalPointer): NotebookIntervalPointer? {
    if (path == null) return null
    if (dumpPaths[cell] == path) return cell
    return cellsByDumpPath[path]
  }
}
