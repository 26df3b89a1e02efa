/*
 * Keeps one variables tab per notebook session in a Jupyter tool window and drives what that tab
 * shows from cell-execution and runtime events. The two nested listeners move work onto the UI
 * thread and call the private reset, update and warning methods. Those methods all go through
 * updateContent, which creates a tab on first use, caches it in sessionToContent by
 * JupyterSessionPath, and then passes its panel to an updater. A map entry is dropped when the
 * content manager reports that its content was removed, and removeVariablesTab triggers that
 * removal on kernel restart or when a managed server finishes.
 */
package com.intellij.jupyter.py.variables.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.PlatformUtils
import com.intellij.xdebugger.frame.XValueChildrenList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.core.api.NotebookDisposable
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.actions.JupyterRestartKernelListener
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionListener
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.isRemoteJupyterServerSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterExecutionTask
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import org.jetbrains.plugins.notebooks.jupyter.debugger.common.JupyterSessionPath
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterRuntimeProcessListener
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerFinished
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerState
import org.jetbrains.plugins.notebooks.jupyter.server.common.JupyterServerStateListener
import org.jetbrains.plugins.notebooks.jupyter.server.ui.getJupyterToolWindow
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterNotebookToolWindowSelector
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterVarsToolWindowPanel
import org.jetbrains.plugins.notebooks.jupyter.variables.common.NotebookVarsToolWindowPanelProvider
import org.jetbrains.plugins.notebooks.jupyter.variables.introspect.JupyterIntrospectionManager
import org.jetbrains.annotations.TestOnly

/**
 * A single instance exists per project. Disposing it only empties the session map and leaves any
 * open tabs in place.
 */
@Service(Service.Level.PROJECT)
class JupyterVarsToolWindowManager(val project: Project) : Disposable {
  companion object {
    fun getInstance(project: Project): JupyterVarsToolWindowManager = project.getService(JupyterVarsToolWindowManager::class.java)

    /**
     * This defaults to false under DataSpell, and only tests may reassign it. Only
     * CellExecutionListener checks it, so RuntimeProcessListener still updates views when it is
     * false.
     */
    @set:TestOnly
    var isEnabled: Boolean = !PlatformUtils.isDataSpell()
  }

  /**
   * When a cell starts running, this either clears the session's variables view back to its
   * initial message or, for a remote server, shows a warning instead.
   */
  class CellExecutionListener(private val project: Project) : JupyterCellExecutionListener {
    override fun executionStarted(task: JupyterExecutionTask) {
      if (!isEnabled) return
      val jupyterToolWindowManager = getInstance(project)
      // Tool window contents must change on the UI thread, so both the remote check and the view
      // change are posted there with the default modality.
      ApplicationManager.getApplication().invokeLater(
        {
          if (isRemoteJupyterServerSettings(project, task.notebookVirtualFile)) {
            jupyterToolWindowManager.showRemoteWarning(task.virtualFileForSession)
          }
          else {
            jupyterToolWindowManager.resetVariablesView(task.virtualFileForSession)
          }
        },
        ModalityState.defaultModalityState())
    }
  }

  class RuntimeProcessListener(private val project: Project) : JupyterRuntimeProcessListener {
    override fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?) {
      // Remote sessions are skipped, so their tab keeps the warning that CellExecutionListener put
      // there.
      if (isRemoteJupyterServerSettings(project, virtualFile)) return
      // The work runs on the UI thread in a project-scoped coroutine, and the raw file is wrapped
      // so it can key the session map.
      NotebookDisposable.forProject(project).launch(Dispatchers.EDT) {
        getInstance(project).updateVariablesView(BackedNotebookVirtualFile(virtualFile))
      }
    }
  }

  private var introspectionManager: JupyterIntrospectionManager = JupyterIntrospectionManager()

  /**
   * The listener is guarded by one flag for the whole manager rather than per tool window. It is
   * therefore attached only to the first tool window that passes through here.
   */
  private fun addContentListener(toolWindow: ToolWindow) {
    if (!contentListenerAdded) {
      toolWindow.contentManager.addContentManagerListener(JupyterVarsContentManagerListener(this))
      contentListenerAdded = true
    }
  }

  /**
   * If no tool window is available, this does nothing. Passing the current content count as the
   * index places a newly created tab after the existing ones, for example at index 2 when two tabs
   * are already open.
   */
  private fun resetVariablesView(virtualFile: BackedNotebookVirtualFile) {
    JupyterNotebookToolWindowSelector.getAvailableToolWindow(project, virtualFile)?.let { toolWindow ->
      addContentListener(toolWindow)
      updateContent(project, toolWindow, toolWindow.contentManager.contentCount, virtualFile) { it.showInitMessage() }
    }
  }

  private fun updateVariablesView(virtualFile: BackedNotebookVirtualFile) {
    JupyterNotebookToolWindowSelector.getAvailableToolWindow(project, virtualFile)?.let { toolWindow ->
      addContentListener(toolWindow)
      updateContent(project, toolWindow, toolWindow.contentManager.contentCount, virtualFile) { it.rebuildView() }
    }
  }

  private fun showRemoteWarning(virtualFile: BackedNotebookVirtualFile) {
    JupyterNotebookToolWindowSelector.getAvailableToolWindow(project, virtualFile)?.let { toolWindow ->
      addContentListener(toolWindow)
      updateContent(project, toolWindow, toolWindow.contentManager.contentCount, virtualFile) { it.showRemoteWarning() }
    }
  }

  /**
   * The map is rebuilt without every entry whose value is this content, so any session keys
   * sharing that tab are dropped together.
   */
  fun contentRemoved(content: Content) {
    sessionToContent = sessionToContent.filter { it.value != content }.toMutableMap()
  }

  private class JupyterVarsContentManagerListener(private val jupyterToolWindowManager: JupyterVarsToolWindowManager) : ContentManagerListener {
    override fun contentRemoved(event: ContentManagerEvent) {
      jupyterToolWindowManager.contentRemoved(event.content)
    }
  }

  /**
   * Entries are added only by getOrCreateToolWindowContent and leave only through contentRemoved
   * or dispose.
   */
  private var sessionToContent = mutableMapOf<JupyterSessionPath, Content>()
  private var contentListenerAdded = false

  /**
   * computeIfAbsent runs the creation block only the first time a session path is seen. Later
   * calls return the cached content and ignore the index argument.
   */
  private fun getOrCreateToolWindowContent(project: Project, toolWindow: ToolWindow, index: Int, file: BackedNotebookVirtualFile): Content {
    return sessionToContent.computeIfAbsent(JupyterSessionPath(file)) { _ ->
      val panel = NotebookVarsToolWindowPanelProvider.getAvailableToolWindowPanel(project, file)
      panel.createPanelContent().also {

        // A panel that is not meant for the top level is still cached, but it is never added to
        // this content manager.
        if (panel.shouldBeAddedOnTopLevel)
          toolWindow.contentManager.addContent(it, index)

        // Because this sits inside the creation block, each new tab registers one server listener,
        // not one per update.
        addServerStateListener(file)

        // The subscription lives as long as the tab, not this manager. Each newly created content
        // adds its own one.
        ApplicationManager.getApplication().messageBus.connect(it)
          .subscribe(JupyterRestartKernelListener.TOPIC, object : JupyterRestartKernelListener {
            override fun inActionPerformed(notebookFile: BackedNotebookVirtualFile) {
              removeVariablesTab(notebookFile)
            }
          })
      }
    }
  }

  /**
   * A listener is registered only for managed-server runtimes. It does nothing for offline or
   * plain session settings, or when the file has no runtime.
   */
  private fun addServerStateListener(file: BackedNotebookVirtualFile) {
    val runtimeService = JupyterRuntimeService.getInstance(project)
    runtimeService.getRuntime(file)?.accept(object : JupyterNotebookRuntimeSettings.Visitor<Unit> {
      override fun visit(settings: JupyterNotebookOfflineSettings) { }

      override fun visit(settings: JupyterNotebookSessionSettings) { }

      override fun visit(settings: ManagedJupyterServerNotebookSessionSettings) {
        settings.jupyterServerExecution.addStateListener(object : JupyterServerStateListener {
          override fun stateChanged(newState: JupyterServerState) {
            // Only the finished state matters here. The tab removal is posted to the UI thread
            // because the server's callback may arrive on another thread.
            if (newState is JupyterServerFinished) {
              ApplicationManager.getApplication().invokeLater(
                { removeVariablesTab(file) },
                ModalityState.defaultModalityState()
              )
            }
          }
        })
      }
    })
  }

  /**
   * This makes sure the tab exists, then reads it back from the map and runs the updater only if
   * the tab's component is a JupyterVarsToolWindowPanel. Any other component is skipped without
   * error.
   */
  private fun updateContent(project: Project, toolWindow: ToolWindow, index: Int, virtualFile: BackedNotebookVirtualFile, contentUpdater: (JupyterVarsToolWindowPanel) -> Unit) {
    val sessionPath = JupyterSessionPath(virtualFile)
    getOrCreateToolWindowContent(project, toolWindow, index, virtualFile)

    val content = sessionToContent[sessionPath]
    content?.component?.let {
      (it as? JupyterVarsToolWindowPanel)?.let { panel ->
        contentUpdater(panel)
      }
    }

  }

  /**
   * The checks return early if the project, the tool window or its content manager is already
   * disposed. The content is removed and disposed, and the map entry is cleared through the
   * content listener rather than here.
   */
  fun removeVariablesTab(virtualFile: BackedNotebookVirtualFile) {
    if (project.isDisposed) return
    // The tab is looked up in the Jupyter tool window, which may differ from the window that
    // getAvailableToolWindow originally chose.
    val toolWindow = getJupyterToolWindow(project) ?: return
    if (toolWindow.isDisposed) return
    val contentManager = toolWindow.contentManager
    if (contentManager.isDisposed) return
    val sessionPath = JupyterSessionPath(virtualFile)
    val contentToRemove = sessionToContent[sessionPath]
    if (contentToRemove != null) {
      contentManager.removeContent(contentToRemove, true)
    }
  }

  /**
   * The text is forwarded unchanged to this project's introspection manager.
   */
  fun showIntrospectionInfo(text: String) {
    introspectionManager.updateIntrospectionInfo(project, text)
  }

  override fun dispose() {
    sessionToContent = mutableMapOf()
  }
}
