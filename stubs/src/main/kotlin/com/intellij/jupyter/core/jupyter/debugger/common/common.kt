// Stand-in for the host (Jupyter core plug-in, debugger): called members only.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** The notebooks of a project that are being debugged: this host's callers only report a debug's end. */
class JupyterDebugSessionManager private constructor() {
  fun debugInSessionFinished(file: BackedNotebookVirtualFile) {}

  companion object {
    private val KEY = Key.create<JupyterDebugSessionManager>("JupyterDebugSessionManager")

    @JvmStatic
    fun getInstance(project: Project): JupyterDebugSessionManager = synchronized(project) {
      project.getUserData(KEY) ?: JupyterDebugSessionManager().also { project.putUserData(KEY, it) }
    }
  }
}
