// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.impl.ui.tree.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl

/** An action of the variables tree's popup; it works on the tree's selected node. */
abstract class XDebuggerTreeActionBase : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = getSelectedNode(e.dataContext) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val node = getSelectedNode(e.dataContext) ?: return
    perform(node, node.name, e)
  }

  protected abstract fun perform(node: XValueNodeImpl?, nodeName: String, e: AnActionEvent?)

  companion object {
    /** The nodes the variables tree puts in its context. */
    @JvmField
    val SELECTED_NODES: DataKey<List<XValueNodeImpl>> = DataKey.create("xdebugger.tree.selectedNodes")

    @JvmStatic
    fun getSelectedNodes(dataContext: DataContext): List<XValueNodeImpl> = SELECTED_NODES.getData(dataContext) ?: emptyList()

    @JvmStatic
    fun getSelectedNode(dataContext: DataContext): XValueNodeImpl? = getSelectedNodes(dataContext).singleOrNull()
  }
}
