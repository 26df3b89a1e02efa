/*
 * Decides when a debugger tree node may be shown as an image and, when run, adds an image to the
 * plot tool window of the event's project. update hides the action in every failing case and shows
 * it only for one computed Python debug value whose type is ndarray.
 */
package com.intellij.jupyter.py.actions.tableAsImage

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.python.scientific.ui.PyPlotToolWindow
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import java.awt.image.BufferedImage

class JupyterShowAsImageAction : XDebuggerTreeActionBase() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun perform(node: XValueNodeImpl?, nodeName: String, e: AnActionEvent?) {
    val project: Project = e!!.project ?: return
    // A blank 200 by 200 ARGB image is added; the node and its name are not read here.
    val img = BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB)
    PyPlotToolWindow.getInstance(project).addExternalImage(img)
  }

  override fun update(e: AnActionEvent) {
    val selectedNodes = getSelectedNodes(e.getDataContext())
    val showViewAsImage: Boolean = Registry.get("actions.show.as.image.visibility").asBoolean()
    // The action is hidden when zero or several nodes are selected, or when the registry flag is
    // off.
    if (selectedNodes.size != 1 || !showViewAsImage) {
      e.presentation.setVisible(false)
      return
    }

    val node: XValueNodeImpl = selectedNodes[0]
    val debugValue = node.getValueContainer() as? PyDebugValue ?: run {
      e.presentation.setVisible(false)
      return
    }

    if (!node.isComputed()) {
      e.presentation.setVisible(false)
      return
    }

    val nodeType = debugValue.type
    if (nodeType == "ndarray") {
      e.presentation.setVisible(true)
    }
    else {
      e.presentation.setVisible(false)
    }
  }
}
