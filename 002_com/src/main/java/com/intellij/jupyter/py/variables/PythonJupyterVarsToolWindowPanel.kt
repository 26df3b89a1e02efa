/*
 * Builds the Python variables panel for one Jupyter notebook. It gets a frame accessor from the
 * project's runtime environment service, wraps it in a placeholder stack frame, and shows the
 * resulting variables view in the center with a toolbar on the west side. Each time values are
 * fetched, on the first build or on refresh, they are also passed to the inline-values callback,
 * using the notebook's Python PSI file as the scope. Clearing inline data sends an empty list
 * through the same callback.
 */
package com.intellij.jupyter.py.variables

import com.intellij.icons.AllIcons
import com.intellij.jupyter.py.editor.completion.JupyterRuntimeEnvService
import com.intellij.jupyter.py.variables.inline.JupyterInlineCallback
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.jupyter.py.variables.inline.getPythonJupyterPsiFile
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyVariableViewSettings
import org.jetbrains.plugins.notebooks.core.impl.file.getOriginFile
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterVarsToolWindowPanel
import java.awt.BorderLayout
import java.awt.event.MouseEvent

class PythonJupyterVarsToolWindowPanel(project: Project, notebookFile: VirtualFile)
  : JupyterVarsToolWindowPanel(project, notebookFile) {
  /**
   * This is looked up on every access rather than stored in a field.
   */
  private val service: JupyterRuntimeEnvService get() = project.service()

  override fun initVariablesView() {
    // This is fetched before the panel is emptied. If it is null, inline values are not pushed,
    // but the view is still built.
    val frameVarsCallback = getInlineCallback(project, notebookFile)
    removeAll()
    // Without a frame accessor the panel stays empty after removeAll, with no view and no toolbar.
    val frameAccessor = service.getFrameAccessor(notebookFile) ?: return
    // The frame info has empty names and no position. It only gives the variables view a frame
    // that reads through the accessor.
    val stackFrame = PyStackFrame(project, frameAccessor, PyStackFrameInfo("", "", "", null), null)
    // This runs before clickListener is replaced below, so the old listener is dropped first.
    removeClickListener()
    this.variablesView = service.createVariablesView(notebookFile, stackFrame)
    val xValueChildrenList = service.getXValueChildrenList(notebookFile)
    if (xValueChildrenList != null && frameVarsCallback != null) {
      callJupyterInlineCallback(project, notebookFile, xValueChildrenList, frameVarsCallback)
    }
    val xVariablesView = variablesView
    if (xVariablesView != null) {
      // Making this panel the parent ties the view's disposal to this panel's disposal.
      Disposer.register(this, xVariablesView)
      add(xVariablesView.panel, BorderLayout.CENTER)
      clickListener = object : ClickListener() {

        override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
          logViewUsage()
          // Returning false leaves the click unconsumed, so the view's own handlers still get it.
          return false
        }
      }
      ListenerUtil.addClickListener(xVariablesView.panel, clickListener)
    }
    createActionToolbar(frameAccessor)
    validate()
    repaint()
  }

  override fun onVariablesViewRebuilt() {
    // This relies on initVariablesView having set variablesView. If that method returned early,
    // the !! throws here.
    service.updateVariablesView(notebookFile, variablesView!!)
  }

  private fun getInlineCallback(project: Project, jupyterFile: VirtualFile): JupyterInlineCallback? =
    JupyterInlineService.getInstance(project).getInlineCallback(jupyterFile)

  override fun clearInlineValuesData() {
    val frameVarsCallback = getInlineCallback(project, notebookFile)
    // PSI is read inside a read action. If the origin file is not a ScopeOwner, the method returns
    // and nothing is cleared.
    val scopeOwner = ReadAction.compute<ScopeOwner?, Throwable> {
      getPythonJupyterPsiFile(project, getOriginFile(notebookFile)) as? ScopeOwner
    } ?: return

    frameVarsCallback?.frameChanged(XValueChildrenList.EMPTY, scopeOwner)
  }

  private fun createActionToolbar(frameAccessor: JupyterVarsFrameAccessor) {
    val actionGroup = DefaultActionGroup()
    val actionManager = ActionManager.getInstance()
    // Passing false makes the toolbar vertical, which suits its place on the west side.
    val toolbar = actionManager.createActionToolbar("PythonJupyterVarsToolWindowPanel", actionGroup, false)
    toolbar.targetComponent = this
    add(toolbar.component, BorderLayout.WEST)
    actionGroup.add(RefreshAction(this))
    val settings = DefaultActionGroup(JupyterBundle.message("jupyter.toolbar.variables.settings.short.name"), true).apply {
      templatePresentation.icon = AllIcons.General.GearPlain
    }
    settings.add(PyVariableViewSettings.SimplifiedView(null))
    val variablesPolicyGroup = PyVariableViewSettings.VariablesPolicyGroup()
    // When the user changes the values policy, the accessor's loading policy is updated to match.
    variablesPolicyGroup.addValuesPolicyListener {
      frameAccessor.updateLoadingPolicy()
    }
    settings.add(variablesPolicyGroup)
    actionGroup.add(settings)
    this.toolbar = toolbar.component
  }

  private class RefreshAction(val view: PythonJupyterVarsToolWindowPanel) : AnAction(JupyterBundle.message("jupyter.refresh.variables.title"), JupyterBundle.message("jupyter.refresh.variables.description"), AllIcons.Actions.Refresh) {
    override fun actionPerformed(e: AnActionEvent) {
      // Refreshing the environment and fetching values runs in a background task with a progress
      // indicator, not on the calling thread.
      ProgressManager.getInstance().run(object: Task.Backgroundable(e.project, JupyterBundle.message("jupyter.refresh.variables.description")) {
        override fun run(indicator: ProgressIndicator) {
          val service = view.project.service<JupyterRuntimeEnvService>()
          service.refreshEnv(view.notebookFile)
          val frameValues = service.getXValueChildrenList(view.notebookFile)
          val frameVarsCallback = view.getInlineCallback(view.project, view.notebookFile)

          if (frameValues != null && frameVarsCallback != null) {
            callJupyterInlineCallback(view.project, view.notebookFile, frameValues, frameVarsCallback)
          }

          // The view is rebuilt even when no values or no callback were available.
          view.rebuildView()
        }
      })
    }
  }

  companion object {
    /**
     * This is shared by the panel and RefreshAction. If the notebook's PSI file is not a
     * ScopeOwner, it returns without calling the callback.
     */
    private fun callJupyterInlineCallback(
      project: Project,
      notebookFile: VirtualFile,
      values: XValueChildrenList,
      frameVarsCallback: JupyterInlineCallback,
    ) {
      val scopeOwner = ReadAction.compute<ScopeOwner?, Throwable> {
        getPythonJupyterPsiFile(project, getOriginFile(notebookFile)) as? ScopeOwner
      } ?: return

      frameVarsCallback.frameChanged(values, scopeOwner)
    }
  }
}
