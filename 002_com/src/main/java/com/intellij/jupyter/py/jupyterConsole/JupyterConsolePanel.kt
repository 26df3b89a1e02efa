/*
 * Tool-window panel for a Jupyter console. A toolbar strip on the west holds execute and restart
 * in one toolbar and history and save in another, and setMainPanel places the editor in the
 * center. createContent wraps the panel in a tab titled with the notebook name and ties the tab's
 * lifetime to the panel. Disposing the panel disposes the console view. Both toolbars target the
 * console editor component.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.console.ConsoleExecuteAction
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleRestartAction
import com.intellij.jupyter.py.jupyterConsole.actions.JupyterConsoleSaveDocumentAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ui.JBEmptyBorder
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.plugins.notebooks.jupyter.JupyterBundle

class JupyterConsolePanel(
  private val consoleView: JupyterConsoleView
) : SimpleToolWindowPanel(true), Disposable {
  private val notebookFile: VirtualFile = consoleView.realNotebookVirtualFile
  /**
   * Execution goes through the view's own action handler, so the editor shortcuts follow
   * JupyterConsoleActionHandler's execute path.
   */
  private val executeAction: AnAction = ConsoleExecuteAction(consoleView, consoleView.myJupyterConsoleActionHandler)

  init {
    // Ctrl+Enter and Shift+Enter work only while the console editor component has focus.
    executeAction.registerCustomShortcutSet(CustomShortcutSet.fromString("control ENTER", "shift ENTER"), consoleView.consoleEditor.component)
    add(createActionToolBar(), BorderLayout.WEST)
  }

  fun setMainPanel(jupyterEditorPanel: JComponent) {
    add(jupyterEditorPanel, BorderLayout.CENTER)
  }

  fun createContent(): Content {
    val contentFactory = ContentFactory.getInstance()
    val content = contentFactory.createContent(this, JupyterBundle.message("tab.title.JupyterConsole", notebookFile.name), true)
    content.component = this
    // The content disposes its component, this panel, when the content itself is disposed.
    content.setShouldDisposeContent(true)
    // Making the content a child of the panel disposes the content whenever the panel is disposed.
    Disposer.register(this, content)
    this.content = content

    return content
  }

  /**
   * Set only by createContent; reading it before that call throws
   * UninitializedPropertyAccessException.
   */
  lateinit var content: Content;

  override fun dispose() {
    Disposer.dispose(consoleView)
  }

  private fun createRightActionsGroup(): DefaultActionGroup {
    val rightActions = mutableListOf<AnAction>()
    val browseHistory = consoleView.historyController.browseHistory
    rightActions.add(browseHistory)
    rightActions.add(JupyterConsoleSaveDocumentAction(consoleView))

    val rightToolbarActions = DefaultActionGroup()
    rightToolbarActions.addAll(rightActions)

    return rightToolbarActions
  }

  private fun createLeftActionsGroup(): DefaultActionGroup {
    val leftActions = mutableListOf<AnAction>()
    leftActions.add(executeAction)
    val consoleRestartAction = JupyterConsoleRestartAction(consoleView)
    // Restart takes whatever shortcuts the IDE's Rerun action has, but only inside the console
    // editor.
    consoleRestartAction.registerCustomShortcutSet(ActionUtil.getShortcutSet("Rerun"), consoleView.consoleEditor.component)
    leftActions.add(consoleRestartAction)

    val leftToolbarActions = DefaultActionGroup()
    leftToolbarActions.addAll(leftActions)

    return leftToolbarActions
  }

  private fun createActionToolBar(): JPanel {
    val actionsPanel = JPanel(BorderLayout())
    val actionManager = ActionManager.getInstance()

    val leftActionsToolbar = actionManager.createActionToolbar(NAME, createLeftActionsGroup(), false)
    leftActionsToolbar.targetComponent = consoleView.consoleEditor.component
    actionsPanel.add(leftActionsToolbar.component, BorderLayout.WEST)

    val rightActionsToolbar = actionManager.createActionToolbar(NAME, createRightActionsGroup(), false)
    rightActionsToolbar.targetComponent = consoleView.consoleEditor.component
    // The toolbar's current left inset is reused as even padding on all sides inside the new
    // border. For example, an inset of 2 gives 2px of padding on every side plus the 1px left
    // line.
    val emptyBorderSize = rightActionsToolbar.component.border.getBorderInsets(rightActionsToolbar.component).left
    rightActionsToolbar.component.border = BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(ACTION_TOOLBAR_TOP_BORDER_WIDTH,
                                      ACTION_TOOLBAR_LEFT_BORDER_WIDTH,
                                      ACTION_TOOLBAR_BOTTOM_BORDER_WIDTH,
                                      ACTION_TOOLBAR_RIGHT_BORDER_WIDTH, JBColor.border()),
      JBEmptyBorder(emptyBorderSize)
    )
    actionsPanel.add(rightActionsToolbar.component, BorderLayout.CENTER)

    return actionsPanel
  }

  companion object {
    /**
     * Only the left width is nonzero, which draws a one-pixel line between the two toolbars.
     */
    private const val ACTION_TOOLBAR_TOP_BORDER_WIDTH = 0
    private const val ACTION_TOOLBAR_LEFT_BORDER_WIDTH = 1
    private const val ACTION_TOOLBAR_BOTTOM_BORDER_WIDTH = 0
    private const val ACTION_TOOLBAR_RIGHT_BORDER_WIDTH = 0

    /**
     * Place name passed for both toolbars.
     */
    private const val NAME = "JupyterConsolePanel"
  }
}
