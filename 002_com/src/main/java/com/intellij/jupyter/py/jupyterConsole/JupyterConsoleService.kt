package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import java.util.concurrent.ConcurrentHashMap

/**
 * The Jupyter consoles of the application: at most one per notebook, found by the notebook or by
 * the console's own notebook, each a tab of the project's "Jupyter Console" tool window.
 */
class JupyterConsoleService : Disposable {
  private val views = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterConsoleView>()
  private val contents = ConcurrentHashMap<JupyterConsoleView, Content>()

  /** The console of [file], a notebook or a console's notebook; with [focus], it also gets the focus. */
  @JvmOverloads
  fun getConsoleView(file: BackedNotebookVirtualFile?, focus: Boolean = false): JupyterConsoleView? {
    val view = file?.let { views[it] } ?: return null
    if (focus) requestFocus(view)
    return view
  }

  /** Creates the console of [file] and shows its tab; an existing one is shown again. */
  fun showConsoleViewContent(project: Project, file: BackedNotebookVirtualFile) {
    getConsoleView(file)?.let { return showAndFocusConsoleView(project, it) }
    val view = JupyterConsoleView(project, file)
    val panel = JupyterConsolePanel(view)
    panel.setMainPanel(view.historyViewer.component)
    val content = panel.createContent()
    views[file] = view
    BackedNotebookVirtualFile.takeIfBacked(view.consoleNotebookFile)?.let { views[it] = view }
    contents[view] = content
    toolWindow(project).contentManager.addContent(content)
    showAndFocusConsoleView(project, view)
  }

  /** Closes the console's tab, which disposes the console. */
  fun removeConsoleViewContent(view: JupyterConsoleView) {
    views.values.removeIf { it === view }
    val content = contents.remove(view) ?: return
    toolWindow(view.project).contentManager.removeContent(content, true)
  }

  /** Shows the tool window with the console's tab selected, and focuses the console's input. */
  fun showAndFocusConsoleView(project: Project, view: JupyterConsoleView) {
    showToolwindowIfInactive(project)
    contents[view]?.let { toolWindow(project).contentManager.setSelectedContent(it) }
    requestFocus(view)
  }

  fun showToolwindowIfInactive(project: Project) {
    toolWindow(project).takeUnless { it.isVisible }?.show()
  }

  /** Puts the focus into the console's input. */
  fun requestFocus(view: JupyterConsoleView) {
    IdeFocusManager.getInstance(view.project).requestFocus(view.consoleEditor.component, true)
  }

  private fun toolWindow(project: Project): ToolWindow = ToolWindowManager.getInstance(project).let {
    it.getToolWindow(TOOL_WINDOW_ID) ?: it.registerToolWindow(RegisterToolWindowTask(TOOL_WINDOW_ID))
  }

  override fun dispose() {
    contents.keys.toList().forEach { removeConsoleViewContent(it) }
  }

  companion object {
    const val TOOL_WINDOW_ID: String = "Jupyter Console"
  }
}
