// Stand-in for the host (Jupyter core plug-in, debugger): called members only.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

/** The notebooks of a project that are being debugged. */
class JupyterDebugSessionManager private constructor() {
  private val debugged = ConcurrentHashMap.newKeySet<BackedNotebookVirtualFile>()

  fun debugInSessionStarted(file: BackedNotebookVirtualFile) { debugged += file }
  fun debugInSessionFinished(file: BackedNotebookVirtualFile) { debugged -= file }
  fun isUnderDebug(file: BackedNotebookVirtualFile): Boolean = file in debugged

  companion object {
    private val KEY = Key.create<JupyterDebugSessionManager>("JupyterDebugSessionManager")

    @JvmStatic
    fun getInstance(project: Project): JupyterDebugSessionManager = synchronized(project) {
      project.getUserData(KEY) ?: JupyterDebugSessionManager().also { project.putUserData(KEY, it) }
    }
  }
}
