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

/**
 * An action on the selected nodes' values: each node adds its text to a collector, possibly later;
 * once every text is in, they are handed on joined by new lines, in the nodes' order.
 */
abstract class XFetchValueActionBase : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = XDebuggerTreeActionBase.getSelectedNodes(e.dataContext).any { isEnabled(e, it) }
  }

  protected open fun isEnabled(event: AnActionEvent, node: XValueNodeImpl): Boolean = true

  override fun actionPerformed(e: AnActionEvent) {
    val nodes = XDebuggerTreeActionBase.getSelectedNodes(e.dataContext)
    val collector = ValueCollector { handle(it) }
    for (node in nodes) addToCollector(nodes, node, collector)
    collector.processed = true
    collector.finishIfDone()
  }

  protected open fun addToCollector(paths: List<XValueNodeImpl>, node: XValueNodeImpl, valueCollector: ValueCollector) {
    if (node.isComputed()) node.rawValue?.let { valueCollector.add(it) }
  }

  protected abstract fun handle(text: String)

  class ValueCollector(private val onDone: (String) -> Unit) {
    private val values = mutableListOf<String?>()
    internal var processed = false

    fun add(value: String) = synchronized(this) { values += value }

    /** Reserves the place of a text that comes later. */
    fun acquire(): Int = synchronized(this) { values += null; values.size - 1 }

    fun evaluationComplete(index: Int, value: String) {
      synchronized(this) { values[index] = value }
      finishIfDone()
    }

    internal fun finishIfDone() {
      val text = synchronized(this) { if (!processed || values.any { it == null }) return; values.joinToString("\n") }
      onDone(text)
    }
  }
}

/** Copies the selected values' texts to the clipboard. */
open class XCopyValueAction : XFetchValueActionBase() {
  override fun handle(text: String) = com.intellij.openapi.ide.CopyPasteManager.getInstance().setContents(java.awt.datatransfer.StringSelection(text))
}
