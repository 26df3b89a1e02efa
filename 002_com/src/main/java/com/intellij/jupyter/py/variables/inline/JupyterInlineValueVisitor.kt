/*
 * Attaches inline debug-value inlays to the editor while walking Python PSI, looking up each value
 * by variable name in the frame values. Assignments add a preview for their named targets, at most
 * one per line. References add one only on the caret line and only inside the frame's scope owner.
 * Both paths go through addInlinePreview, which dedupes by line and name and picks a renderer from
 * the inline-values setting.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyLiteralExpression
import com.jetbrains.python.psi.PyRecursiveElementVisitor
import com.jetbrains.python.psi.PyReferenceExpression
import org.jetbrains.plugins.notebooks.editor.settings.JupyterDSSettings
import org.jetbrains.plugins.notebooks.editor.settings.JupyterShowInlineValuesSettingMode

class JupyterInlineValueVisitor(
  val editor: EditorImpl,
  private val frameValues: JupyterFrameValues,
  private val session: XDebugSession,
) : PyRecursiveElementVisitor() {
  /**
   * Lines that already got a preview from an assignment, so other targets on such a line are
   * skipped.
   */
  val lines = mutableListOf<Int>()

  private data class LineVariable(val lineNumber: Int, val varName: String)

  /**
   * Line and name pairs already handled, so a name repeated on one line is looked up and rendered
   * once.
   */
  private val variablesWithLineNumber = mutableSetOf<LineVariable>()
  override fun visitPyAssignmentStatement(node: PyAssignmentStatement) {
    if (editor.isDisposed) {
      return
    }
    // Returning here also skips the super call, so the children of such statements are not
    // visited.
    if((node.assignedValue as? PyLiteralExpression) != null) return // skip literal expressions

    for (target in node.targets) {
      val varName = target.name ?: continue
      val offset = target.textOffset
      // An out-of-range offset ends the whole statement, including later targets and child visits.
      if (offset < 0 || offset >= editor.document.textLength) {
        return
      }

      val lineNumber = editor.document.getLineNumber(offset)
      // In CURRENT_LINE mode, a target that is not on the caret line stops the whole statement,
      // not just that target.
      if(settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.CURRENT_LINE) {
        if(lineNumber != selectedLine) {
          return
        }
      }

      if (lines.contains(lineNumber)) continue
      lines += lineNumber

      addInlinePreview(lineNumber, varName, node)
    }

    super.visitPyAssignmentStatement(node)
  }
  /**
   * The caret line is read once, on first use, and then stays fixed for this visitor.
   */
  private val selectedLine by lazy {
    editor.document.getLineNumber(editor.caretModel.offset)
  }
  val settings = JupyterDSSettings.getInstance()

  override fun visitPyReferenceExpression(node: PyReferenceExpression) {
    if(editor.isDisposed) return
    super.visitPyReferenceExpression(node)

    if (ScopeUtil.getScopeOwner(node) != frameValues.scopeOwner) {
      return
    }

    val varName = node.name ?: return

    val offset = node.textOffset
    if (offset < 0 || offset >= editor.document.textLength) {
      return
    }

    val lineNumber = editor.document.getLineNumber(offset)

    // References get a preview only on the caret line, whatever the mode.
    if(lineNumber != selectedLine) {
      return
    }

    addInlinePreview(lineNumber, varName, node)
  }

  private fun addInlinePreview(lineNumber: Int, varName: String, node: PyElement) {
    val lineVarName = LineVariable(lineNumber, varName)

    // The pair is recorded before the value lookup, so a name with no value is not retried on that
    // line.
    if (lineVarName in variablesWithLineNumber) return
    variablesWithLineNumber += lineVarName

    val debugValue = frameValues.getValue(varName) ?: return

    // Only the first value node is used, and only if it is an XValueNodeImpl.
    val valueNode = debugValue.valueNodes?.firstOrNull() ?: return
    if (valueNode !is XValueNodeImpl) return
    JupyterInlineValueCustomizer.customize(debugValue)
    val renderer = when(settings.showInlineValuesMode) {
      JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK -> InlineDebugRenderer(valueNode, JupyterInlineValuePosition(node.containingFile.virtualFile), session)
      JupyterShowInlineValuesSettingMode.CURRENT_LINE -> JupyterInlineDebugRenderer(valueNode, JupyterInlineValuePosition(node.containingFile.virtualFile), session)
    }
    // The inlay goes after the end of the line holding this offset, with soft wrapping disabled.
    editor.inlayModel.addAfterLineEndElement(node.textOffset+1, InlayProperties().disableSoftWrapping(true), renderer)
  }
}
