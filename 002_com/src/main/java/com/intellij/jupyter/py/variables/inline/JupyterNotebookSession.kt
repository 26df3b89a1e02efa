package com.intellij.jupyter.py.variables.inline

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession

/**
 * The debug session that the inline value renderers of a notebook are given: the notebook's kernel
 * values are shown without a debugged process, so its process only supplies the Python editors.
 */
class JupyterNotebookSession(project: Project, val notebookFile: VirtualFile) : XDebugSession(project) {
  init {
    debugProcess = JupyterNotebookSessionGetDebugProcess1(this)
  }
}
