/*
 * Holds a notebook file, a cell pointer and a notebook session as a data class, so two states with
 * equal fields compare equal.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.visualization.NotebookIntervalPointer

data class JupyterDapDebugRunState(
    val notebookVirtualFile: BackedNotebookVirtualFile,
    val cellPointer: NotebookIntervalPointer,
    val notebookSession: JupyterNotebookSession,
) : RunProfileState {
    /**
     * Running this state through an executor launches nothing, because execute always returns
     * null.
     */
    override fun execute(executor: Executor?, runner: ProgramRunner<*>): ExecutionResult? = null
}
