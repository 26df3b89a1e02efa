/*
 * Tests the rules of the debug adapter descriptor for JupyterPythonDapAdapter: which exception
 * breakpoints match a reported exception, and how its client passes on stopped events. The
 * descriptor comes from the single DebugAdapterSupportProvider extension with that adapter id.
 * matches wraps a breakpoint in DapExceptionBreakpoint and the reported type in DapExceptionInfo
 * before asking the breakpoints description. The client test builds a debug ExecutionEnvironment
 * around a notebook file and session only to create a client and feed it events directly.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.debugger.JupyterExceptionBreakpointProperties
import com.intellij.jupyter.py.debugger.JupyterExceptionBreakpointType
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapExceptionBreakpoint
import com.intellij.platform.dap.DapExceptionInfo
import com.intellij.platform.dap.DebugAdapterSupportProvider
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.eclipse.lsp4j.debug.ExceptionDetails
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Paths

class JupyterDapAdapterRulesTest {
  private val project = Project("p", null)
  private val descriptor = DebugAdapterSupportProvider.EP_NAME.extensionList
    .single { it.getAdapterId() == JupyterPythonDapAdapter }.createDebugAdapterDescriptor(project)

  /**
   * A minimal XBreakpoint that overrides only its type and properties.
   */
  private fun breakpoint(type: XBreakpointType<*, *>, properties: XBreakpointProperties<*>?) = object : XBreakpoint<XBreakpointProperties<*>> {
    override val type = type
    override val properties = properties
  }

  /**
   * A null reportedType gives exception info with no ExceptionDetails at all.
   */
  private fun matches(breakpoint: XBreakpoint<*>, reportedType: String?) =
    descriptor.getBreakpointsDescription().doesExceptionMatchBreakpoint(
      DapExceptionInfo("boom", reportedType?.let { ExceptionDetails().apply { fullTypeName = it } }), DapExceptionBreakpoint(breakpoint))

  @Test
  fun `an exception breakpoint stops at its exception, named with or without quotes, or at any when it names none`() {
    val valueError = breakpoint(JupyterExceptionBreakpointType(), JupyterExceptionBreakpointProperties("ValueError"))
    // The type may arrive quoted or bare, and both must match ValueError; an exception with no
    // type name must not match.
    assertTrue(matches(valueError, "\"ValueError\""))
    assertTrue(matches(valueError, "ValueError"))
    assertFalse(matches(valueError, "KeyError"))
    assertFalse(matches(valueError, null))
    // An exception breakpoint naming no exception matches any type, but only with
    // JupyterExceptionBreakpointType: a line breakpoint with the same properties must not match.
    assertTrue(matches(breakpoint(JupyterExceptionBreakpointType(), JupyterExceptionBreakpointProperties(null)), "KeyError"))
    assertFalse(matches(breakpoint(JupyterLineBreakpointType(), JupyterExceptionBreakpointProperties(null)), "KeyError"))
  }

  @Test
  fun `the client reports a stop as one thread's only, keeping what the adapter said`() {
    val received = mutableListOf<StoppedEventArguments?>()
    val consumer = object : DapEventConsumer {
      override fun stopped(args: StoppedEventArguments?) { received += args }
    }
    val file = BackedNotebookVirtualFile(VirtualFile(Paths.get("a.ipynb")))
    val environment = ExecutionEnvironment(Executor("Debug"), JupyterPythonDapRunProfile(file, { null }, JupyterNotebookSession("s")), project)
    val scope = CoroutineScope(Dispatchers.Default)
    // No parent is passed (null); the command processor and the client share one scope on the
    // Default dispatcher.
    val client = descriptor.createClient(consumer, environment, null, DapCommandProcessor(scope), scope)

    // The adapter reports all threads stopped; the consumer must receive allThreadsStopped false,
    // with reason, thread 7 and hit ids kept.
    client.stopped(StoppedEventArguments().apply { reason = "breakpoint"; threadId = 7; allThreadsStopped = true; hitBreakpointIds = arrayOf(3) })
    // A null argument must reach the consumer as null rather than be dropped.
    client.stopped(null)

    val stop = received[0]!!
    assertEquals(listOf("breakpoint", 7, false, listOf(3)), listOf(stop.reason, stop.threadId, stop.allThreadsStopped, stop.hitBreakpointIds.toList()))
    assertEquals(null, received[1])
  }
}
