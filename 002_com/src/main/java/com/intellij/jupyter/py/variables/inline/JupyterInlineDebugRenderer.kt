/*
 * Draws a debugger value node as an inline editor inlay that shows the node's name in italics, and
 * opens a value popup when that text is clicked. Construction builds the text presentation and a
 * debugger tree creator from the session. paint fills the background, draws the text, draws a
 * chevron while hovered, and records where the text starts so onClick can hit-test against it.
 * Each paint also submits a non-blocking read action whose result updates the cached
 * execution-point flag. handleClick keeps a second popup from opening through popupIsShown, which
 * is cleared on the UI thread once the popup is hidden.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredText
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.evaluate.quick.XDebuggerTreeCreator
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.intellij.xdebugger.impl.inline.InlineValuePopupProvider
import com.intellij.xdebugger.impl.inline.InlineWatchNodeImpl
import com.intellij.xdebugger.impl.inline.XDebuggerTreeInlayPopup
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.intellij.xdebugger.ui.DebuggerColors
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterVarsCollector
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle

@ApiStatus.Internal
internal class JupyterInlineDebugRenderer(
  private val valueNode: XValueNodeImpl,
  private val position: XSourcePosition,
  private val session: XDebugSession,
) : InlineDebugRendererBase() {
  private val isDark = EditorColorsManager.getInstance().isDarkEditor
  /**
   * True for inline watch nodes; only then does onClick treat clicks past myRemoveXCoordinate as a
   * request to remove the watch.
   */
  private val customNode = valueNode is InlineWatchNodeImpl

  @Nls
  private val name: String? = valueNode.name
  val createTime: Long = System.currentTimeMillis()
  /**
   * Assigned by updatePresentation from init, so it is set before any paint or getPresentation
   * call.
   */
  private lateinit var presentation: SimpleColoredText
  private var popupIsShown = false

  private var treeCreator: XDebuggerTreeCreator

  init {
    updatePresentation()
    // Value markers are only read from an XDebugSessionImpl; for any other session type the tree
    // creator gets null.
    val markers = if (session is XDebugSessionImpl) session.valueMarkers else null
    // Uses the session's current position at construction time, not the position passed to this
    // renderer.
    treeCreator = XDebuggerTreeCreator(session.project, session.debugProcess.editorsProvider, session.currentPosition, markers)
  }

  fun onClick(inlay: Inlay<*>, event: EditorMouseEvent) {
    // The cast to XDebugSessionImpl throws for other session types. Clicks left of
    // myTextStartXCoordinate, inside the left padding, fall through both branches and do nothing.
    if (customNode && event.mouseEvent.x > myRemoveXCoordinate) {
      (session as XDebugSessionImpl).sessionTab?.watchesView?.removeWatches(listOf(valueNode))
      inlay.update()
    }
    else if (event.mouseEvent.x >= myTextStartXCoordinate) {
      handleClick(inlay)
    }
  }

  override fun paint(inlay: Inlay<*>, g: Graphics, r: Rectangle, textAttributes: TextAttributes) {
    val editor = inlay.editor as EditorImpl
    // The check runs asynchronously, so this paint uses the previously cached flag, and a changed
    // result triggers a further repaint.
    executeReadActionAndUpdateCache(inlay, editor)
    val text = presentation.toString()
    val inlineAttributes = getInlineAttributes(editor)
    val font = editor.colorsScheme.getFont(EditorFontType.ITALIC)
    val textForegroundColor = inlineAttributes.foregroundColor
    val metrics = g.getFontMetrics(font)

    // Left padding of four character widths before the text
    val initialOffset = metrics.charWidth(' ') * 4
    // For example, a space 7 pixels wide puts the text at r.x + 28.
    val curX = r.x + initialOffset
    // Saved so onClick can ignore clicks on the left padding.
    myTextStartXCoordinate = curX

    inlineAttributes.backgroundColor?.let { bgColor ->
      g.color = bgColor
      g.fillRect(r.x, r.y, r.width, r.height)
    }

    g.color = textForegroundColor
    g.font = font
    g.drawString(text, curX, r.y + editor.ascent)

    // The chevron sits directly after the text's measured width.
    val curX2 = curX + metrics.stringWidth(text)
    if (isHovered) {
      drawChevronIcon(editor.component, g, curX2, r)
    }
  }

  private fun updatePresentation() {
    // isDark is captured once at construction, so a later theme switch does not change this
    // choice.
    val color = JBColor.lazy { if (isDark) NORMAL_DARK_COLOR else Gray._135 }

    val attributes = TextAttributes(color, null, null, null, Font.ITALIC)

    presentation = SimpleColoredText()
    presentation.append(name ?: "", SimpleTextAttributes.fromTextAttributes(attributes))
  }

  private fun executeReadActionAndUpdateCache(inlay: Inlay<*>, editor: EditorImpl) {
    // coalesceBy(inlay) merges pending computations for the same inlay, and expireWith(inlay)
    // drops the work once the inlay is disposed.
    ReadAction.nonBlocking<Boolean> { calculateIsInExecutionPoint() }
      .finishOnUiThread(ModalityState.stateForComponent(editor.component), repaintIfNecessary(inlay))
      .coalesceBy(inlay)
      .expireWith(inlay)
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  private fun repaintIfNecessary(inlay: Inlay<*>): (Boolean) -> Unit {
    return { freshValue ->
      if (freshValue != isInExecutionPointCached) {
        isInExecutionPointCached = freshValue
        inlay.repaint()
      }
    }
  }

  private fun getInlineAttributes(editor: Editor): TextAttributes {
    val scheme = editor.colorsScheme

    val inlinedAttributes = scheme.getAttributes(ATTRIBUTES_KEY)
    // Italic is forced whatever font type the scheme specifies.
    inlinedAttributes.fontType = Font.ITALIC

    // The hovered variant is built on a copy, so the hyperlink foreground color is not written
    // into the attributes returned by getAttributes.
    return if (isHovered) {
      val hoveredInlineAttr = TextAttributes()
      hoveredInlineAttr.copyFrom(inlinedAttributes)
      hoveredInlineAttr.foregroundColor = scheme.getAttributes(EditorColors.REFERENCE_HYPERLINK_COLOR).foregroundColor
      hoveredInlineAttr
    }
    else {
      inlinedAttributes
    }
  }

  private fun drawChevronIcon(c: Component, g: Graphics, iconX: Int, r: Rectangle) {
    val icon = AllIcons.General.LinkDropTriangle
    // This centres the icon vertically; with r.y 100, height 20 and an 8-pixel icon, iconY is 106.
    val iconY = r.y + r.height / 2 - icon.iconHeight / 2
    icon.paintIcon(c, g, iconX, iconY)
  }

  private fun handleClick(inlay: Inlay<*>) {
    JupyterVarsCollector.CLICK_INLINE_CURRENT_LINE_EVENT.log()
    val inlayRenderer = inlay.renderer as JupyterInlineDebugRenderer
    // The flag is read from the inlay's current renderer, so a repeated click while the popup is
    // open does nothing.
    if (inlayRenderer.popupIsShown) {
      return
    }
    val descriptor = InlineDebugRenderer.getXValueDescriptor(valueNode)
    val bounds = inlay.bounds!!
    // The popup is anchored at the inlay's bottom-left corner.
    val point = Point(bounds.x, bounds.y + bounds.height)
    inlayRenderer.popupIsShown = true
    // The flag is cleared later on the UI thread through invokeLater, once the popup invokes this
    // runnable.
    val hidePopupRunnable = Runnable {
      ApplicationManager.getApplication().invokeLater {
        inlayRenderer.popupIsShown = false
      }
    }
    val editor = inlay.editor
    // The first extension that accepts the node shows the popup; if none does, the default
    // debugger tree popup is used.
    val popupProvider = InlineValuePopupProvider.EP_NAME.findFirstSafe { provider ->
      provider.accepts(valueNode)
    }
    if (popupProvider != null) {
      popupProvider.showPopup(valueNode, session, position, treeCreator, editor, point, hidePopupRunnable)
    }
    else {
      XDebuggerTreeInlayPopup.showTreePopup(
        treeCreator, descriptor, valueNode, editor, point, position, session, hidePopupRunnable
      )
    }
  }

  override fun getPresentation(): SimpleColoredText = presentation

  override fun isCustomNode(): Boolean = customNode
  /**
   * An error is detected by comparing the node's icon with the error-message icon.
   */
  override fun isErrorMessage() = XDebuggerUIConstants.ERROR_MESSAGE_ICON == valueNode.icon

  @RequiresBackgroundThread
  override fun calculateIsInExecutionPoint(): Boolean = true

  companion object {
    private val ATTRIBUTES_KEY = DebuggerColors.INLINED_VALUES
    private val NORMAL_DARK_COLOR = Color(0x3d8065)
  }
}
