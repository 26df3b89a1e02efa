// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.frame

import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import javax.swing.Icon

/** Something with children in the debugger's tree. */
abstract class XValueContainer {
  open fun computeChildren(node: XCompositeNode) {
    node.addChildren(XValueChildrenList.EMPTY, true)
  }
}

/** A value shown in the debugger's variables tree; it tells a node how it looks. */
abstract class XValue : XValueContainer() {
  open fun computePresentation(node: XValueNode, place: XValuePlace) {}
}

enum class XValuePlace { TREE, TOOLTIP }

/** A node of a value: its look is set by the value. */
interface XValueNode {
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)
}

/** A value with a name. */
abstract class XNamedValue(val name: String) : XValue()

/** A group of values under one collapsible node. */
abstract class XValueGroup(val name: String) : XValueContainer() {
  open fun getIcon(): Icon? = null
  open fun isAutoExpand(): Boolean = false
}

/** A frame of a paused thread. */
open class XStackFrame : XValueContainer() {
  open fun getSourcePosition(): XSourcePosition? = null
  open fun getEvaluator(): XDebuggerEvaluator? = null
}

/** A thread of a paused process. */
open class XExecutionStack(displayName: String)

/** The state of a paused process: its threads, the one the user looks at first. */
open class XSuspendContext(val activeExecutionStack: XExecutionStack? = null)

/** A node of the debugger's tree that children are added to. */
interface XCompositeNode {
  fun addChildren(children: XValueChildrenList, last: Boolean)
  fun setErrorMessage(errorMessage: String)
  fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: Any?)
}

/** Named values, and groups shown below them. */
class XValueChildrenList {
  val values: MutableList<XNamedValue> = mutableListOf()
  val bottomGroups: MutableList<XValueGroup> = mutableListOf()

  fun add(value: XNamedValue) { values += value }
  fun addBottomGroup(group: XValueGroup) { bottomGroups += group }
  fun size(): Int = values.size
  fun getName(i: Int): String = values[i].name
  fun getValue(i: Int): XValue = values[i]

  companion object {
    @JvmField
    val EMPTY: XValueChildrenList = XValueChildrenList()

    @JvmStatic
    fun singleton(value: XNamedValue): XValueChildrenList = XValueChildrenList().also { it.add(value) }
  }
}
