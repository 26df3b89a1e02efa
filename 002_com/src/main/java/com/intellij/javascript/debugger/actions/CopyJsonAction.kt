/*
 * Copies a debugger variable as indented JSON by evaluating JSON.stringify on its expression in
 * the variable's own evaluation context, then handing the text to the base copy action's value
 * collector. The action starts hidden on each update, and isEnabled shows it only for nodes backed
 * by a VariableView.
 */
package com.intellij.javascript.debugger.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.impl.ui.tree.actions.XCopyValueAction
import com.intellij.xdebugger.impl.ui.tree.actions.XFetchValueActionBase.ValueCollector
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import org.jetbrains.debugger.VariableView

class CopyJsonAction : XCopyValueAction() {
  override fun update(e: AnActionEvent) {
    // Hide first, so that the action appears only where isEnabled marks it visible.
    e.presentation.isVisible = false
    super.update(e)
  }

  override fun isEnabled(event: AnActionEvent, node: XValueNodeImpl): Boolean {
    val value = node.valueContainer
    val supported = value is VariableView
    event.presentation.isVisible = supported
    return supported
  }

  override fun addToCollector(paths: List<XValueNodeImpl>, node: XValueNodeImpl, valueCollector: ValueCollector) {
    // The reserved slot index lets an asynchronous result land in its own place among several
    // copied nodes.
    val index = valueCollector.acquire()
    // This cast relies on isEnabled allowing only VariableView nodes.
    val value = node.valueContainer as VariableView
    value.evaluateContext.evaluate("JSON.stringify(${value.evaluationExpression}, null, 2)")
      .onSuccess {
        valueCollector.evaluationComplete(index, it.value.valueString!!)
      }
      .onError {
        // A failed evaluation copies the error message, or an empty string when there is none.
        valueCollector.evaluationComplete(index, it.message ?: "")
      }
  }
}
