/*
 * Describes a debug run of one notebook cell within a notebook session. getState hands the same
 * file, cell pointer and session to a new JupyterDapDebugRunState on every call, while the name
 * comes from the notebook file name without extension.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookIntervalPointer

import javax.swing.Icon

/**
 * As a data class, equality and hashing cover all three fields.
 */
data class JupyterPythonDapRunProfile(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val cellPointer: NotebookIntervalPointer,
  val notebookSession: JupyterNotebookSession
) : RunProfile {

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    return JupyterDapDebugRunState(notebookVirtualFile, cellPointer, notebookSession)
  }

  override fun getName(): String {
    return notebookVirtualFile.file.nameWithoutExtension
  }

  override fun getIcon(): Icon {
    return JupyterCoreIcons.Jupyter
  }
}
