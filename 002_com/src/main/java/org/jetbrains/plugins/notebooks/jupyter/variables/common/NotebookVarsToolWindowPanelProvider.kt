// Stand-in for the host (Jupyter plug-in, Variables tool window): called members only. Kept in 002_com:
// its lookups take the project's BackedNotebookVirtualFile.
package org.jetbrains.plugins.notebooks.jupyter.variables.common

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.server.ui.getOrCreateJupyterToolWindow

/** Makes the Variables panel of the notebooks of one language. */
interface NotebookVarsToolWindowPanelProvider {
  fun isSupported(virtualFile: VirtualFile): Boolean
  fun getToolWindowPanel(project: Project, virtualFile: VirtualFile): JupyterVarsToolWindowPanel

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<NotebookVarsToolWindowPanelProvider> =
      ExtensionPointName.create("org.jetbrains.plugins.notebooks.notebookVarsToolWindowPanelProvider")

    /** The panel of the first provider that supports the notebook; fails when none does. */
    fun getAvailableToolWindowPanel(project: Project, file: BackedNotebookVirtualFile): JupyterVarsToolWindowPanel =
      EP_NAME.extensionList.firstOrNull { it.isSupported(file.virtualFile) }?.getToolWindowPanel(project, file.virtualFile)
      ?: throw IllegalStateException("No Variables panel for ${file.virtualFile.name}")
  }
}

/** The tool window that shows a notebook's variables: the Jupyter tool window. */
object JupyterNotebookToolWindowSelector {
  fun getAvailableToolWindow(project: Project, file: BackedNotebookVirtualFile): ToolWindow? = getOrCreateJupyterToolWindow(project)
}
