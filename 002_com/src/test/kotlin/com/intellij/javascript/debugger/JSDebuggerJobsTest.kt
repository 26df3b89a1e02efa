/*
 * Tests debugger jobs for JavaScript: loading global and local variables into completion holders,
 * console execution, the CopyJson action and the RestartFrame action. The actions run through
 * Host.runAction with a DataContext that answers only the key the action needs, and the result of
 * runAction is asserted as true or false. wip is shared by support's VM and the restart test,
 * which reads its restartedFrames.
 */
package com.intellij.javascript.debugger

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.javascript.debugger.console.JavaScriptDebuggerConsoleExecuteActionHandler
import com.intellij.javascript.debugger.console.WebConsoleView
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.Value
import org.jetbrains.debugger.ValueType
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.wip.WipCallFrame
import org.jetbrains.wip.WipSuspendContextManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.host.Host
import java.awt.datatransfer.DataFlavor
import java.util.concurrent.CompletableFuture

class JSDebuggerJobsTest {
  private val wip = WipSuspendContextManager(isRestartFrameSupported = true)
  /**
   * vm is mutable, and the first test sets it to null to show that a later local load is ignored.
   */
  private val support = object : DebuggerViewSupport { override var vm: Vm? = Vm(wip) }
  /**
   * A null type gives a variable with no value.
   */
  private fun v(name: String, type: ValueType?) = Variable(name, type?.let { Value(it, null) })
  private fun names(elements: List<*>) = elements.map { (it as LookupElementBuilder).lookupString }

  @Test
  fun `global variables add names once, update types and keep icons, while locals are replaced`() {
    val global = GlobalVariablesHolder()
    // Variables whose type is undefined or that have no value are skipped. The second load changes
    // a to string and adds f as Function, while each name appears once and every element keeps an
    // icon.
    GlobalVariablesLoadCallback(support, global)(listOf(v("a", ValueType.NUMBER), v("u", ValueType.UNDEFINED), v("n", null)))
    GlobalVariablesLoadCallback(support, global)(listOf(v("a", ValueType.STRING), v("f", ValueType.FUNCTION)))
    assertEquals(mapOf("a" to "string", "f" to "Function"), global.nameToPsiTypeName)
    assertEquals(listOf("a", "f"), names(global.lookupElements))
    assertTrue(global.lookupElements.all { (it as LookupElementBuilder).icon != null })

    val local = LocalVariablesHolder(support)
    // Each load replaces the locals. y becomes Object, and s, a symbol, is left out.
    LocalVariablesLoadCallback(local)(listOf(v("x", ValueType.ARRAY), v("y", ValueType.BOOLEAN)))
    LocalVariablesLoadCallback(local)(listOf(v("y", ValueType.OBJECT), v("s", ValueType.SYMBOL)))
    // An empty load leaves the previous entries in place.
    LocalVariablesLoadCallback(local)(emptyList())
    assertEquals(mapOf("y" to "Object"), local.nameToPsiTypeName)
    assertEquals(listOf("y"), names(local.lookupElements))

    support.vm = null
    LocalVariablesLoadCallback(local)(listOf(v("z", ValueType.NUMBER)))
    assertEquals(listOf("y"), names(local.lookupElements))
  }

  @Test
  fun `console input is echoed, kept in history and evaluated`() {
    val console = WebConsoleView()
    val evaluated = mutableListOf<String>()
    // The context records each expression and always answers with the number 2.
    val handler = JavaScriptDebuggerConsoleExecuteActionHandler {
      EvaluateContext { evaluated += it; Promise.resolved(EvaluateResult(Value(ValueType.NUMBER, "2"))) }
    }
    ConsoleExecuteTask(null, console, "1+1", null, handler)()
    val editor = EditorEx(Document("let a = 1\nfoo()\n"), null)
    // The range 10..16 covers "foo()\n" in the document, since "let a = 1\n" is 10 characters.
    ConsoleExecuteTask(TextRange(10, 16), console, "foo()\n", editor, handler)()
    // Input is echoed after "> " and the result after "< ". History keeps the trailing newline.
    assertEquals("> 1+1\n< 2\n> foo()\n< 2\n", console.output.toString())
    assertEquals(listOf("1+1", "foo()\n"), evaluated)
    assertEquals(listOf("1+1", "foo()\n"), ConsoleHistoryController.getController(console).entries)
  }

  @Test
  fun `copy as json evaluates JSON stringify of each variable, in the nodes' order`() {
    val expressions = mutableListOf<String>()
    // Each answer holds the number of evaluations so far, which shows the order of the calls.
    val context = EvaluateContext { expr -> expressions += expr; Promise.resolved(EvaluateResult(Value(ValueType.STRING, "{\"v\": \"${expressions.size}\"}"))) }
    val nodes = listOf(XValueNodeImpl("a", VariableView(v("a", ValueType.OBJECT), context), true),
                       XValueNodeImpl("b", VariableView(v("b", ValueType.ARRAY), context), true))
    val action = ActionManager.getInstance().getAction("JavaScriptDebugger.CopyJson")!!
    assertTrue(Host.runAction(action, DataContext { if (it == XDebuggerTreeActionBase.SELECTED_NODES.name) nodes else null }))
    assertEquals(listOf("JSON.stringify(a, null, 2)", "JSON.stringify(b, null, 2)"), expressions)
    // The results are joined with a newline on the clipboard.
    assertEquals("{\"v\": \"1\"}\n{\"v\": \"2\"}", CopyPasteManager.getInstance().contents!!.getTransferData(DataFlavor.stringFlavor))
    // When evaluation fails, the clipboard receives the error message instead.
    val failing = EvaluateContext { Promise(CompletableFuture.failedFuture(IllegalStateException("circular structure"))) }
    val cyclic = listOf(XValueNodeImpl("c", VariableView(v("c", ValueType.OBJECT), failing), true))
    assertTrue(Host.runAction(action, DataContext { if (it == XDebuggerTreeActionBase.SELECTED_NODES.name) cyclic else null }))
    assertEquals("circular structure", CopyPasteManager.getInstance().contents!!.getTransferData(DataFlavor.stringFlavor))

    val plain = listOf(XValueNodeImpl("p", object : com.intellij.xdebugger.frame.XValue() {}, true, "1"))
    // A plain XValue is not a VariableView, so the action does not run.
    assertFalse(Host.runAction(action, DataContext { if (it == XDebuggerTreeActionBase.SELECTED_NODES.name) plain else null }))
  }

  @Test
  fun `restart frame restarts the current frame when the VM can, then reports the position again`() {
    val action = ActionManager.getInstance().getAction("JavaScriptDebugger.RestartFrame")!!
    assertEquals("Restart Frame", action.templatePresentation.text)
    val session = XDebugSession()
    val context = DataContext { if (it == DebuggerUIUtil.SESSION_KEY.name) session else null }
    // The session has no current frame, so the action does not run.
    assertFalse(Host.runAction(action, context))

    val frame = WipCallFrame("f1")
    session.setCurrentStackFrame(CallFrameView(frame, Vm(wip)))
    val suspended = XSuspendContext(null)
    session.suspendContext = suspended
    assertTrue(Host.runAction(action, context))
    assertEquals(listOf(frame), wip.restartedFrames)
    // The restart is done on the shared wip, and the same suspend context is set again.
    assertEquals(suspended, session.suspendContext)

    session.setCurrentStackFrame(CallFrameView(WipCallFrame("f2", canBeRestarted = false), Vm(wip)))
    // A frame that cannot be restarted, or a VM without restart support, also makes the action
    // refuse.
    assertFalse(Host.runAction(action, context))
    session.setCurrentStackFrame(CallFrameView(frame, Vm(WipSuspendContextManager(isRestartFrameSupported = false))))
    assertFalse(Host.runAction(action, context))
    assertNotNull(action.templatePresentation.icon)
  }
}
