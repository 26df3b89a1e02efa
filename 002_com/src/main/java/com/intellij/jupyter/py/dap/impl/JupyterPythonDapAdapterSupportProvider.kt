/*
 * Connects a Jupyter Python debugger to the platform's DAP framework. It does this by supplying a
 * descriptor that names the protocol server class, client, adapter handle, breakpoint types, file
 * resolver and debug process to use. The descriptor holds state: configureProfileState must run
 * before createXDebugProcess, because it stores the run state that the debug process is built
 * with. Exception breakpoints are matched by comparing the configured exception name with the
 * reported exception's full type name.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.py.debugger.JupyterExceptionBreakpointProperties
import com.intellij.jupyter.py.debugger.JupyterExceptionBreakpointType
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.jupyter.py.dap.protocol.JupyterDapProtocolServer
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapBreakpointsDescription
import com.intellij.platform.dap.DapClient
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapExceptionBreakpoint
import com.intellij.platform.dap.DapExceptionInfo
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DapVirtualFileResolver
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.DebugAdapterSupportProvider
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.debugger.PyDebugRunner
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

class JupyterPythonDapAdapterSupportProvider : DebugAdapterSupportProvider<JupyterPythonDapAdapter> {

  override fun getAdapterId(): JupyterPythonDapAdapter {
    return JupyterPythonDapAdapter
  }

  /**
   * Each call returns a new anonymous descriptor, so the stored run state belongs to that one
   * descriptor instance.
   */
  override fun createDebugAdapterDescriptor(project: Project): DebugAdapterDescriptor<JupyterPythonDapAdapter> {
    return object : DebugAdapterDescriptor<JupyterPythonDapAdapter>() {

      override fun getId(): JupyterPythonDapAdapter {
        return JupyterPythonDapAdapter
      }

      /**
       * Reading this before configureProfileState has assigned it throws
       * UninitializedPropertyAccessException.
       */
      lateinit var jupyterState: JupyterDapDebugRunState

      override fun configureProfileState(environment: ExecutionEnvironment, state: RunProfileState) {
        // The unchecked cast throws ClassCastException if the platform passes any RunProfileState
        // other than JupyterDapDebugRunState.
        jupyterState = state as JupyterDapDebugRunState
      }

      override fun getDebugAdapterServerClass(): Class<out IDebugProtocolServer> {
        return JupyterDapProtocolServer::class.java
      }

      override fun createClient(
        eventConsumer: DapEventConsumer,
        environment: ExecutionEnvironment,
        executionResult: ExecutionResult?,
        commandProcessor: DapCommandProcessor,
        sessionScope: CoroutineScope,
      ): DapClient {
        // Incoming adapter events go through JupyterDapEventConsumer before reaching the platform
        // consumer; the other parameters are not used here.
        return DapClient(JupyterDapEventConsumer(eventConsumer))
      }

      override suspend fun launchDebugAdapter(environment: ExecutionEnvironment, executionResult: ExecutionResult?, sessionId: String): DebugAdapterHandle {

        // This cast fails unless the run profile is a JupyterPythonDapRunProfile.
        val dapRunProfile = environment.runProfile as JupyterPythonDapRunProfile
        return JupyterDebugAdapterHandle(environment.project, dapRunProfile)
      }

      /**
       * Line breakpoints and exception breakpoints are registered with their Jupyter-specific
       * types; this object is created once per descriptor and reused.
       */
      private val breakpointsDescription = object : DapBreakpointsDescription(
        JupyterLineBreakpointType::class.java,
        JupyterExceptionBreakpointType::class.java,
      ) {
        override fun doesExceptionMatchBreakpoint(exceptionInfo: DapExceptionInfo, breakpoint: DapExceptionBreakpoint): Boolean {
          val ideBreakpoint = breakpoint.ideBreakpoint
          if (ideBreakpoint.type !is JupyterExceptionBreakpointType) {
            return false
          }
          val ideBreakpointProps = ideBreakpoint.properties as? JupyterExceptionBreakpointProperties ?: return false
          // A breakpoint without a configured exception name matches any exception
          val myException = ideBreakpointProps.myException
          // Quotes around the reported name are stripped first, so a configured ValueError matches
          // a raw name of "ValueError" with quotes. If a name is configured but the raw details or
          // type name are null, the comparison is unequal and the breakpoint does not match.
          if (myException != null && myException != exceptionInfo.rawDetails?.fullTypeName?.removeSurrounding("\"")) {
            return false
          }
          return true

        }
      }

      override fun getBreakpointsDescription(): DapBreakpointsDescription {
        return breakpointsDescription
      }

      override fun createVirtualFileResolver(): DapVirtualFileResolver {
        return JupyterDapVirtualFileResolver()
      }

      override fun createXDebugProcess(session: XDebugSession, dapDebugSession: DapDebugSession, xDebugProcessScope: CoroutineScope, globalScope: CoroutineScope, debugAdapterDescriptor: DebugAdapterDescriptor<*>, executionEnvironment: ExecutionEnvironment, executionResult: ExecutionResult?, startRequestType: DapStartRequest, startRequestArguments: Map<String, Any>): DapXDebugProcess {
        // The stored jupyterState is passed last, which is why configureProfileState has to have
        // run first.
        val debugProcess = JupyterPythonDapDebugProcess(
          session,
          dapDebugSession,
          xDebugProcessScope,
          globalScope,
          debugAdapterDescriptor,
          executionEnvironment,
          executionResult,
          startRequestType,
          startRequestArguments,
          jupyterState
        )
        // Console communication is set up only when there is an execution result; with null, the
        // debug process is returned without it.
        executionResult?.let {
          PyDebugRunner.createConsoleCommunication(project, executionResult, debugProcess, session)
        }
        return debugProcess
      }

    }
  }
}
