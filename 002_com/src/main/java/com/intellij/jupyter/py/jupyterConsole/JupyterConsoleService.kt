package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.content.Content
import standin.host.HostLog
import java.util.concurrent.ConcurrentHashMap

/**
 * The Jupyter consoles of the application: at most one per notebook, found by the notebook or by
 * the console's own notebook, each shown as a tab of the "Jupyter Console" tool window.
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
    HostLog.event("tool window Jupyter Console: tab ${content.displayName} added")
    showAndFocusConsoleView(project, view)
  }

  /** Closes the console's tab, which disposes the console. */
  fun removeConsoleViewContent(view: JupyterConsoleView) {
    views.values.removeIf { it === view }
    val content = contents.remove(view) ?: return
    HostLog.event("tool window Jupyter Console: tab ${content.displayName} removed")
    Disposer.dispose(content.component as Disposable)
  }

  fun showAndFocusConsoleView(project: Project, view: JupyterConsoleView) {
    showToolwindowIfInactive(project)
    requestFocus(view)
  }

  fun showToolwindowIfInactive(project: Project) {
    HostLog.event("tool window Jupyter Console shown")
  }

  /** Puts the focus into the console's input. */
  fun requestFocus(view: JupyterConsoleView) {
    IdeFocusManager.getInstance(view.project).requestFocus(view.consoleEditor.component, true)
  }

  override fun dispose() {
    contents.keys.toList().forEach { removeConsoleViewContent(it) }
  }
}
