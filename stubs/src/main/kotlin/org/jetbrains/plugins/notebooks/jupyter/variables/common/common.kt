// Stand-in for the host (Jupyter plug-in, Variables tool window): called members only.
package org.jetbrains.plugins.notebooks.jupyter.variables.common

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ClickListener
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.xdebugger.impl.frame.XVariablesView
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The Variables panel of one notebook session: a message until the kernel has values, then the
 * variables view that [initVariablesView] makes (the language plug-in's part).
 */
abstract class JupyterVarsToolWindowPanel(val project: Project, val notebookFile: VirtualFile) : JPanel(BorderLayout()), Disposable {
  var variablesView: XVariablesView? = null
  var clickListener: ClickListener? = null
  var toolbar: JComponent? = null
  /** The message shown instead of variables, if any. */
  var message: String? = null
    private set

  /** Whether the panel gets a tab of its own in the tool window. */
  open val shouldBeAddedOnTopLevel: Boolean get() = true

  abstract fun initVariablesView()
  abstract fun onVariablesViewRebuilt()
  abstract fun clearInlineValuesData()

  /** Shows the kernel's values: makes the view the first time, rebuilds it later. */
  fun rebuildView() {
    if (variablesView == null) initVariablesView() else onVariablesViewRebuilt()
  }

  /** A cell started running: the old values are gone until the kernel reports new ones. */
  fun showInitMessage() = showMessage("Variables will be shown after the cell is executed").also { clearInlineValuesData() }

  /** Variables are not read from a server of another machine. */
  fun showRemoteWarning() = showMessage("Variables are not available for a remote Jupyter server")

  private fun showMessage(text: String) {
    removeClickListener()
    variablesView?.let { Disposer.dispose(it) }
    variablesView = null
    removeAll()
    add(JLabel(text), BorderLayout.CENTER)
    message = text
  }

  fun removeClickListener() {
    clickListener?.let { listener -> variablesView?.panel?.let { listener.uninstall(it) } }
    clickListener = null
  }

  fun logViewUsage() = JupyterVarsCollector.VIEW_CLICKED_EVENT.log()

  /** A tab showing this panel, named after the notebook; closing it disposes the panel. */
  fun createPanelContent(): Content =
    ContentFactory.getInstance().createContent(this, notebookFile.name, false).also { it.shouldDisposeContent = true }

  override fun dispose() {
    removeClickListener()
    variablesView = null
  }
}

/** Usage statistics of the Variables view and inline values. */
object JupyterVarsCollector {
  private val GROUP = EventLogGroup("jupyter.variables", 1)
  @JvmField val VIEW_CLICKED_EVENT = GROUP.registerEvent("view.clicked")
  @JvmField val CLICK_INLINE_CURRENT_LINE_EVENT = GROUP.registerEvent("inline.current.line.clicked")
}
