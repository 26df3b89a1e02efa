/*
 * Connects the Python variables panel to the notebook variables tool window. A file is supported
 * only when its notebook language is the Jupyter Python dialect, and each request creates a new
 * PythonJupyterVarsToolWindowPanel for that file.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.core.impl.file.getNotebook
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterVarsToolWindowPanel
import org.jetbrains.plugins.notebooks.jupyter.variables.common.NotebookVarsToolWindowPanelProvider

class PythonJupyterVarsToolWindowProvider : NotebookVarsToolWindowPanelProvider {
  override fun isSupported(virtualFile: VirtualFile): Boolean {
    // This returns false for a notebook in any other language.
    return virtualFile.getNotebook().language == JupyterPyDialect
  }

  override fun getToolWindowPanel(project: Project, virtualFile: VirtualFile): JupyterVarsToolWindowPanel {
    return PythonJupyterVarsToolWindowPanel(project, virtualFile)
  }
}
