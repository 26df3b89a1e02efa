// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.impl.frame

import com.intellij.openapi.Disposable
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/** The labels the user gave values. */
class XValueMarkers

/** The watches of a debugger tab. */
interface XWatchesView {
  fun removeWatches(nodes: List<XValueNodeImpl>)
}

/**
 * The variables tree of a frame: [rebuild] asks the frame for its children and shows one row per
 * value (`name = value`) in [panel]; [rows] are the rows shown.
 */
open class XVariablesView(private val frame: XStackFrame) : Disposable {
  val panel: JPanel = JPanel()
  @Volatile
  var rows: List<String> = emptyList()
    private set

  fun rebuild() {
    val collected = mutableListOf<String>()
    frame.computeChildren(object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) {
        children.values.forEach { value ->
          var text = ""
          value.computePresentation(object : XValueNode {
            override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) { text = value }
          }, XValuePlace.TREE)
          collected += value.name + " = " + text
        }
        children.bottomGroups.forEach { collected += it.name }
      }
      override fun setErrorMessage(errorMessage: String) {}
      override fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: Any?) {}
    })
    rows = collected
    panel.removeAll()
    collected.forEach { panel.add(JLabel(it)) }
  }

  override fun dispose() { panel.removeAll() }
}
