// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.xdebugger.frame.XValue

/** A node of the variables tree: its name, its value, and whether the value is computed yet. */
class XValueNodeImpl(val name: String, private val valueContainer: XValue, private var computed: Boolean) {
  fun getValueContainer(): XValue = valueContainer
  fun isComputed(): Boolean = computed
}
