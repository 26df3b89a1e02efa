/*
 * Starts pydevd debugging of one notebook cell: it builds an XDebugSession, attaches a
 * JupyterDebugProcess for the cell's file, then passes cell and session to
 * JupyterDebugAction.executeCell. One shared instance is handed out.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.NotebookDebugRunner
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.OutputConsumer
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell
import org.jetbrains.plugins.notebooks.visualization.NotebookIntervalPointer

/** Debugs one Python notebook cell with pydevd: a session with a [JupyterDebugProcess] that runs the cell. */
class JupyterDebugRunner private constructor() : NotebookDebugRunner {
  override val connectionNotifier: OutputConsumer? = null

  override fun createDebugSession(project: Project, cell: JupyterPsiCell, cellPointer: NotebookIntervalPointer,
                                  connectionNotifier: OutputConsumer?, onFinish: () -> Unit) {
    // A cell with no virtual file gets no session, and onFinish is never called.
    val file = cell.containingFile.virtualFile ?: return
    val session = XDebugSession(project)
    // Building the process registers it under the file's path, where enableTracingCommand looks it
    // up.
    session.debugProcess = JupyterDebugProcess(session, project, file, onFinish)
    JupyterDebugAction.executeCell(project, cell, cellPointer, session, connectionNotifier)
  }

  companion object {
    private val instance = JupyterDebugRunner()

    @JvmStatic
    fun getInstance(): NotebookDebugRunner = instance
  }
}
