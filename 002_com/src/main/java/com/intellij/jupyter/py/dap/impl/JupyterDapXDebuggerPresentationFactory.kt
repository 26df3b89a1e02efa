/*
 * Builds the debugger UI objects for a notebook debug session from DAP threads and stack frames.
 * Each suspend context exposes at most one thread. Each stack frame becomes a
 * JupyterDapXStackFrame that gets the notebook file, the exception breakpoint handler, the pointer
 * to the executing cell and a naming scheme picked from the debugpy type.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.xdebugger.DapXSuspendContext
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.platform.dap.xdebugger.DefaultDapXSuspendContext
import com.intellij.python.dap.xdebugger.PythonDapNamingScheme
import com.intellij.python.dap.xdebugger.PythonDapNamingSchemes
import com.intellij.python.dap.xdebugger.PythonDapType
import com.intellij.xdebugger.frame.XStackFrame

class JupyterDapXDebuggerPresentationFactory(
    val project: Project,
    private val notebookFile: VirtualFile,
    private val breakpointHandler: JupyterPyDapExceptionBreakpointHandler,
    private val currentlyExecutingCell: NotebookIntervalPointer,
    private val debugpyType: PythonDapType
) : DefaultDapXDebuggerPresentationFactory() {

    /**
     * Picked once when the factory is built and shared by every stack frame it creates.
     */
    private val namingScheme: PythonDapNamingScheme = PythonDapNamingSchemes.select(debugpyType)

    override fun createSuspendContext(
        commandProcessor: DapCommandProcessor,
        threads: List<DapThread>,
        activeThread: DapThread?
    ): DapXSuspendContext {
        // Only the first listed thread is shown and made active, whatever activeThread is. With an
        // empty list, the context has no threads and a null active thread.
        val firstThread = threads.firstOrNull()
        return DefaultDapXSuspendContext(this, commandProcessor, listOfNotNull(firstThread), firstThread)
    }

    override fun createStackFrame(
        commandProcessor: DapCommandProcessor,
        thread: DapThread,
        frame: DapStackFrame
    ): XStackFrame = JupyterDapXStackFrame(
        this,
        commandProcessor,
        thread,
        frame,
        notebookFile,
        breakpointHandler,
        currentlyExecutingCell,
        namingScheme
    )
}
