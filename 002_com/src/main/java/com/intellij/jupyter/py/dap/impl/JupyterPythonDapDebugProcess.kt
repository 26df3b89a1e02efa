/*
 * Runs one Jupyter notebook cell under a Python DAP debugger. Once the session leaves its starting
 * states, the process records the cell's text and calls dumpAll on the notebook breakpoint
 * handler. It then marks itself initialized so breakpoints may be set up, runs the cell through
 * the notebook executor, and stops the session when that run ends. Two breakpoint handlers, one
 * for notebook line breakpoints and one for plain Python line breakpoints, share one file resolver
 * and one set of line breakpoints. When the process stops, the session manager is told that
 * debugging in this notebook has finished.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.jupyter.py.dap.JupyterDebugExecutedCellStore
import com.intellij.jupyter.py.dap.JupyterPyDapBundle
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.openapi.application.readAction
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.xdebugger.DapXDebugSessionState
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.python.dap.xdebugger.PythonDapDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.jetbrains.python.console.PyDebugConsoleBuilder
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.PyDebugRunner
import com.jetbrains.python.debugger.PyLineBreakpointType
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.Promise

class JupyterPythonDapDebugProcess(
  val debugSession: XDebugSession,
  dapDebugSession: DapDebugSession,
  val xDebugProcessScope: CoroutineScope,
  globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  startRequestType: DapStartRequest,
  startRequestArguments: Map<String, Any?>,
  val jupyterState: JupyterDapDebugRunState,
) : PythonDapDebugProcess(
  debugSession,
  dapDebugSession,
  xDebugProcessScope,
  globalScope,
  debugAdapterDescriptor,
  executionEnvironment,
  executionResult,
  startRequestType,
  startRequestArguments,
  jupyterState,
) {
  /**
   * Set only after the cell text is registered and dumpAll has run; checkCanInitBreakpoints reads
   * it, so breakpoint setup waits for that point.
   */
  val isInited = AtomicBoolean(false)
  /**
   * States in which the session has not yet settled; sessionInitialized waits for the first state
   * outside this set.
   */
  private val notInitedSessionState = setOf(DapXDebugSessionState.NotStarted, DapXDebugSessionState.Connecting)

  /**
   * The cast requires the session's resolver to be the Jupyter one; any other type fails here, at
   * construction.
   */
  private val fileResolver = dapDebugSession.virtualFileResolver as JupyterDapVirtualFileResolver

  /**
   * A single concurrent set passed to both handlers, so both work on the same line breakpoints.
   */
  private val lineBreakpoints = ConcurrentHashMap.newKeySet<XLineBreakpoint<*>>()
  /**
   * Created on first access; the presentation factory below and getBreakpointHandlers get this
   * same instance.
   */
  private val jupyterBreakpointHandler: JupyterPyDapExceptionBreakpointHandler by lazy {
    JupyterPyDapExceptionBreakpointHandler(JupyterLineBreakpointType::class.java, this, fileResolver, lineBreakpoints)
  }
  private val pythonBreakpointHandler: JupyterPyDapExceptionBreakpointHandler by lazy {
    JupyterPyDapExceptionBreakpointHandler(PyLineBreakpointType::class.java, this, fileResolver, lineBreakpoints)
  }
  override val presentationFactory: DefaultDapXDebuggerPresentationFactory = JupyterDapXDebuggerPresentationFactory(
    project = debugSession.project,
    notebookFile = jupyterState.notebookVirtualFile.file,
    breakpointHandler = jupyterBreakpointHandler,
    currentlyExecutingCell = jupyterState.cellPointer,
    debugpyType = debugpyType,
  )

  /**
   * The notebook handler comes first, then the Python handler.
   */
  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> {
    return arrayOf(jupyterBreakpointHandler, pythonBreakpointHandler)
  }

  /**
   * Notification starts before the console is built; only a PythonDebugLanguageConsoleView is
   * attached and set up as a debug console, and any other console is returned as it is.
   */
  override fun createConsole(): ExecutionConsole {
    getProcessHandler().startNotify()
    val console: ConsoleView = PyDebugConsoleBuilder(getProject(), null).getConsole();
    if (console is PythonDebugLanguageConsoleView) {
      console.attachToProcess(getProcessHandler())
      PyDebugRunner.initDebugConsole(getProject(), this, console, getProcessHandler(), debugSession)
    }
    return console
  }

  override fun checkCanInitBreakpoints(): Boolean {
    return isInited.get()
  }

  override fun sessionInitialized() {
    super.sessionInitialized()
    // Launched in the process scope, so cancelling that scope also cancels the wait and the cell
    // run.
    xDebugProcessScope.launch(CoroutineName("Jupyter-CellExecutor")) {
      // Suspends until the state leaves NotStarted and Connecting; if it settles on Stopped, no
      // cell is run.
      val state = sessionState.first { it !in notInitedSessionState }
      if (state == DapXDebugSessionState.Stopped) return@launch
      val cellText = readAction {
        // The cell pointer must be set by now, or this throws; the cell text is read under a read
        // action.
        val interval = jupyterState.cellPointer.get()!!
        interval.getContentText(jupyterState.notebookVirtualFile.file)
      }
      JupyterDebugExecutedCellStore.getForFile(jupyterState.notebookVirtualFile)
        .registry(jupyterState.cellPointer, cellText)
      jupyterBreakpointHandler.dumpAll()
      isInited.set(true)
      debugSession.initBreakpoints()

      val file = jupyterState.notebookVirtualFile
      val cell = jupyterState.cellPointer
      try {
        JupyterExecutionManager.getInstance(debugSession.project, file)
          .runCells(listOf(cell)).awaitAll()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        // Falls back to a presentable text of the exception when it has no message.
        val msg = e.message ?: toPresentableText(e)
        debugSession.reportError(JupyterPyDapBundle.message("notification.content.failed.to.execute.cell", msg))
      }
      finally {
        // The session is stopped after every outcome, whether success, failure or cancellation.
        debugSession.stop()
      }
    }
  }

  override fun initBreakpointsCustomWay(): Boolean {
    return true
  }

  override fun stopAsync(): Promise<Any> {
    // onProcessed runs whether the parent stop succeeds or fails, so the manager is notified in
    // both cases.
    return super.stopAsync().onProcessed {
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(jupyterState.notebookVirtualFile)
    }
  }
}
