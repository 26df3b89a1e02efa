// Stand-in for the host (Python plug-in, debug adapter protocol debugger): called members only.
package com.intellij.python.dap.xdebugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.platform.dap.xdebugger.DapXDebuggerPresentationFactory
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import kotlinx.coroutines.CoroutineScope

/** Which debugpy speaks to the session: a standalone adapter or the one inside a Jupyter kernel. */
enum class PythonDapType { DEBUGPY, IPYKERNEL }

/** How the names of a debugpy flavour's variables are read. */
interface PythonDapNamingScheme {
  val type: PythonDapType
}

object PythonDapNamingSchemes {
  @JvmStatic
  fun select(type: PythonDapType): PythonDapNamingScheme = object : PythonDapNamingScheme {
    override val type: PythonDapType = type
  }
}

/** Evaluates Python expressions in a frame over the adapter. */
class PythonDapEvaluator(
  val project: Project,
  val commandProcessor: DapCommandProcessor,
  val factory: DapXDebuggerPresentationFactory,
  val frame: DapStackFrame,
) : XDebuggerEvaluator()

/** A debugpy session. */
open class PythonDapDebugProcess(
  session: XDebugSession,
  dapDebugSession: DapDebugSession,
  xDebugProcessScope: CoroutineScope,
  globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  startRequestType: DapStartRequest,
  startRequestArguments: Map<String, Any?>,
  runProfileState: RunProfileState?,
) : DapXDebugProcess(session, dapDebugSession, xDebugProcessScope, globalScope, debugAdapterDescriptor, executionEnvironment,
                     executionResult, startRequestType, startRequestArguments) {
  open val debugpyType: PythonDapType get() = PythonDapType.DEBUGPY
}
