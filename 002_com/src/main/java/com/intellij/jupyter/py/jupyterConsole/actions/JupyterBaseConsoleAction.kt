/*
 * Base class for the console actions below. It fetches the application-level console service once,
 * when each action instance is constructed. It also gives subclasses two helpers. canCreateConsole
 * is the shared enablement test, and it runs on a background thread. getOrCreateConsoleView
 * returns the console view for a notebook, asking the service to show one first if none exists
 * yet.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile

abstract class JupyterBaseConsoleAction : AnAction(), DumbAware {
  /**
   * The lookup runs at construction, so an unregistered service stops the action from being built
   * at all. The RuntimeException names the service class, its classloader and the current client.
   */
  protected val service: JupyterConsoleService =
    ApplicationManager.getApplication().getService(JupyterConsoleService::class.java)
    ?: throw RuntimeException("Cannot find service ${JupyterConsoleService::class.java.name} (classloader=${JupyterConsoleService::class.java.classLoader}, client=${ClientId.currentOrNull})")

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  protected fun canCreateConsole(e: AnActionEvent): Boolean {
    val isConsoleWithKernelEnabled = Registry.`is`("jupyter.console.attached.to.kernel.action")

    // Every failed precondition yields false. These are: no project, no file in context, the
    // registry flag turned off, no session for the file, or a non-Python kernel.
    val project = e.project ?: return false
    val cacheFile: VirtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return false
    if (!isConsoleWithKernelEnabled) return false

    val jupyterSession = JupyterRuntimeService.getInstance(project).getSession(cacheFile)
    // Only an exact language string of "python" passes. A session whose kernel spec reports any
    // other language, or whose file has no session, returns false.
    return (jupyterSession != null && jupyterSession.kernelSpec.language == "python")
  }

  protected fun getOrCreateConsoleView(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterConsoleView {
    val jupyterConsoleView = service.getConsoleView(notebookFile)
    return if (jupyterConsoleView == null) {
      service.showConsoleViewContent(project, notebookFile)
      // This path relies on showConsoleViewContent registering a view for this file. If the second
      // lookup still finds none, the !! throws NullPointerException.
      service.getConsoleView(notebookFile)!!
    }
    else {
      // An existing view is reused rather than recreated. Its tool window is brought up if it is
      // inactive, and then focus moves to that view.
      service.showToolwindowIfInactive(project)
      service.requestFocus(jupyterConsoleView)
      jupyterConsoleView
    }
  }
}
