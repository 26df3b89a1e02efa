// Stand-in for the host (IDE platform, debugger inline values): called members only.
package com.intellij.xdebugger.impl.inline

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.SimpleColoredText
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.evaluate.quick.XDebuggerTreeCreator
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import standin.host.HostLog
import java.awt.Point

/** Paints a debugger value after the end of a line; the width is the text's at seven pixels a character. */
abstract class InlineDebugRendererBase : EditorCustomElementRenderer {
  protected var myRemoveXCoordinate: Int = Int.MAX_VALUE
  protected var myTextStartXCoordinate: Int = 0
  var isHovered: Boolean = false
  protected var isInExecutionPointCached: Boolean = false

  abstract fun getPresentation(): SimpleColoredText
  abstract fun isCustomNode(): Boolean
  abstract fun isErrorMessage(): Boolean
  abstract fun calculateIsInExecutionPoint(): Boolean

  override fun calcWidthInPixels(): Int = (getPresentation().toString().length + 4) * 7
}

/** The debugger's own inline value: `name = value` of a node. */
class InlineDebugRenderer(val valueNode: XValueNodeImpl, val position: XSourcePosition, val session: XDebugSession) : InlineDebugRendererBase() {
  override fun getPresentation(): SimpleColoredText =
    SimpleColoredText(valueNode.name + " = " + (valueNode.rawValue ?: ""), SimpleTextAttributes.REGULAR_ATTRIBUTES)
  override fun isCustomNode(): Boolean = valueNode is InlineWatchNodeImpl
  override fun isErrorMessage(): Boolean = false
  override fun calculateIsInExecutionPoint(): Boolean = true

  companion object {
    /** The value and name a popup's tree starts from. */
    @JvmStatic
    fun getXValueDescriptor(node: XValueNodeImpl): Pair<XValue, String> = node.valueContainer to node.name
  }
}

/** A watch shown inline. */
class InlineWatchNodeImpl(name: String, value: XValue) : XValueNodeImpl(name, value, true)

/** Shows the popup of an inline value instead of the debugger's tree popup. */
interface InlineValuePopupProvider {
  fun accepts(node: XValueNodeImpl): Boolean
  fun showPopup(node: XValueNodeImpl, session: XDebugSession, position: XSourcePosition, treeCreator: XDebuggerTreeCreator,
                editor: Editor, point: Point, hideRunnable: Runnable)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InlineValuePopupProvider> = ExtensionPointName.create("com.intellij.xdebugger.inlineValuePopupProvider")
  }
}

/** The debugger's value tree popup; here it is told to the host log, and stays open. */
object XDebuggerTreeInlayPopup {
  @JvmStatic
  fun showTreePopup(treeCreator: XDebuggerTreeCreator, descriptor: Pair<XValue, String>, valueNode: XValueNodeImpl, editor: Editor,
                    point: Point, position: XSourcePosition, session: XDebugSession, hideRunnable: Runnable) {
    HostLog.event("popup: value tree of ${descriptor.second} at (${point.x}, ${point.y})")
  }
}
