/*
 * Shows a fixed list of DAP variables as one collapsed group in the debugger tree, with a bundled
 * label and the special-variable icon. On expansion, the presentation factory turns each variable
 * into a tree value, and all of them share the group's command processor.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.icons.AllIcons
import com.intellij.jupyter.py.dap.JupyterPyDapBundle
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.xdebugger.DapXDebuggerPresentationFactory
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup

import javax.swing.Icon

internal class JupyterSpecialVariablesGroup(
  private val factory: DapXDebuggerPresentationFactory,
  private val commandProcessor: DapCommandProcessor,
  private val variables: List<DapVariable>,
) : XValueGroup(
  JupyterPyDapBundle.message("jupyter.dap.special.variables.group.name"),
) {
  override fun computeChildren(node: XCompositeNode) {
    val childrenList = XValueChildrenList()
    variables.forEach {
      childrenList.add(factory.createValue(commandProcessor, it))
    }

    // Passing true marks this batch as the last, so the node stops loading children.
    node.addChildren(childrenList, true)
  }

  override fun getIcon(): Icon = AllIcons.Debugger.SpecialVar

  override fun isAutoExpand(): Boolean = false
}
