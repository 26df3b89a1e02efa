// Stand-in for the host (IDE platform, debug adapter protocol client): called members only.
// [DapDebugRunner] plays the host's debug runner: it starts the adapter of a run profile, talks to
// it over lsp4j's protocol and keeps the debug session's state.
package com.intellij.platform.dap.xdebugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.*
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher
import org.eclipse.lsp4j.debug.ExceptionInfoArguments
import org.jetbrains.concurrency.Promise
import java.util.UUID
import javax.swing.Icon

enum class DapXDebugSessionState { NotStarted, Connecting, Running, Stopped }

/** A value the adapter reported. */
class DapXValue(val variable: DapVariable, val icon: Icon?) : XNamedValue(variable.name)

interface DapXDebuggerPresentationFactory {
  fun createValue(commandProcessor: DapCommandProcessor, variable: DapVariable, icon: Icon? = null): XNamedValue
}

open class DefaultDapXDebuggerPresentationFactory : DapXDebuggerPresentationFactory {
  override fun createValue(commandProcessor: DapCommandProcessor, variable: DapVariable, icon: Icon?): XNamedValue = DapXValue(variable, icon)

  open fun createSuspendContext(commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?): DapXSuspendContext =
    DefaultDapXSuspendContext(this, commandProcessor, threads, activeThread)

  open fun createStackFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame =
    DefaultDapXStackFrame(this, commandProcessor, thread, frame)
}

/** The paused threads, and the frames of each as the adapter reported them. */
abstract class DapXSuspendContext(val threads: List<DapThread>, val activeThread: DapThread?) : XSuspendContext() {
  val frames: MutableMap<Int, List<XStackFrame>> = mutableMapOf()
}

open class DefaultDapXSuspendContext(
  val factory: DefaultDapXDebuggerPresentationFactory,
  val commandProcessor: DapCommandProcessor,
  threads: List<DapThread>,
  activeThread: DapThread?,
) : DapXSuspendContext(threads, activeThread)

/** A frame: its position is the resolved file of its source at its line. */
open class DefaultDapXStackFrame(
  open val factory: DefaultDapXDebuggerPresentationFactory,
  val commandProcessor: DapCommandProcessor,
  val thread: DapThread,
  val frame: DapStackFrame,
) : XStackFrame() {
  internal var resolver: DapVirtualFileResolver? = null

  override fun getSourcePosition(): XSourcePosition? =
    frame.source?.path?.let { resolver?.resolve(it) }?.let { XDebuggerUtil.getInstance().createPosition(it, frame.startPosition.line - 1) }

  override fun computeChildren(node: XCompositeNode) {
    commandProcessor.submitCommand {
      val list = XValueChildrenList()
      frame.scopes(this).forEach { scope -> scope.variables(this).forEach { list.add(factory.createValue(commandProcessor, it)) } }
      node.addChildren(list, true)
    }
  }
}

/** The process handler of an adapter session: nothing to run locally. */
class DapProcessHandler : ProcessHandler()

/** The debugger side of an adapter session. */
abstract class DapXDebugProcess(
  session: XDebugSession,
  val dapDebugSession: DapDebugSession,
  private val xDebugProcessScope: CoroutineScope,
  val globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  startRequestType: DapStartRequest,
  startRequestArguments: Map<String, Any?>,
) : XDebugProcess(session) {
  private val processHandler = executionResult?.processHandler ?: DapProcessHandler()
  internal val mutableState = MutableStateFlow(DapXDebugSessionState.NotStarted)
  internal var handle: DebugAdapterHandle? = null

  val sessionState: StateFlow<DapXDebugSessionState> get() = mutableState
  val commandProcessor: DapCommandProcessor get() = dapDebugSession.commandProcessor
  open val presentationFactory: DefaultDapXDebuggerPresentationFactory = DefaultDapXDebuggerPresentationFactory()

  @get:JvmName("project")
  val project: Project get() = session.project

  fun getProject(): Project = session.project
  override fun getProcessHandler(): ProcessHandler = processHandler

  /** True when the process registers the breakpoints itself, after it has prepared the adapter. */
  open fun initBreakpointsCustomWay(): Boolean = false

  /** Disconnects from the adapter (the adapter ends the debuggee's tracing) and closes it. */
  override fun stopAsync(): Promise<Any> = Promise(globalScope.future {
    if (mutableState.value != DapXDebugSessionState.Stopped) {
      mutableState.value = DapXDebugSessionState.Stopped
      runCatching { commandProcessor.execute { server.disconnect(DisconnectArguments()).await() } }
      handle?.disconnect()
      xDebugProcessScope.cancel()
    }
    Unit
  })
}

/** Starts the debug adapter of a run profile and the debug session on it. */
object DapDebugRunner : ProgramRunner<Any> {
  override val runnerId: String get() = "DapDebugRunner"

  suspend fun startSession(environment: ExecutionEnvironment): XDebugSession {
    val project = environment.project
    val profile = environment.runProfile
    val launch = DapLaunchArgumentsProvider.EP_NAME.extensionList.first { it.isApplicable(environment.executor.id, profile) }
      .getLaunchArguments(project, profile)
    @Suppress("UNCHECKED_CAST")
    val descriptor = DebugAdapterSupportProvider.EP_NAME.extensionList.first { it.getAdapterId() == launch.adapterId }
      .createDebugAdapterDescriptor(project) as DebugAdapterDescriptor<*>
    val state = profile.getState(environment.executor, environment) ?: error("${profile.getName()} has nothing to run")
    descriptor.configureProfileState(environment, state)
    val result = state.execute(environment.executor, this)
    val globalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val commandProcessor = DapCommandProcessor(globalScope)
    val session = XDebugSession(project)
    lateinit var process: DapXDebugProcess
    val consumer = object : DapEventConsumer {
      override fun stopped(args: StoppedEventArguments?) {
        globalScope.launch { paused(process, args ?: return@launch) }
      }
      override fun continued(args: ContinuedEventArguments?) = session.sessionResumed()
      override fun terminated(args: TerminatedEventArguments?) = session.stop()
    }
    val client = descriptor.createClient(consumer, environment, result, commandProcessor, globalScope)
    val handle = descriptor.launchDebugAdapter(environment, result, UUID.randomUUID().toString())
    @Suppress("UNCHECKED_CAST")
    val serverClass = descriptor.getDebugAdapterServerClass() as Class<IDebugProtocolServer>
    val launcher = DebugLauncher.createLauncher(client, serverClass, handle.input, handle.output)
    launcher.startListening()
    commandProcessor.server = launcher.remoteProxy
    val dapSession = DapDebugSession(descriptor.createVirtualFileResolver(), commandProcessor)
    process = descriptor.createXDebugProcess(session, dapSession, processScope, globalScope, descriptor, environment, result,
                                             launch.requestType, launch.arguments)
    process.handle = handle
    session.debugProcess = process
    process.mutableState.value = DapXDebugSessionState.Connecting
    commandProcessor.execute {
      server.initialize(InitializeRequestArguments().apply {
        adapterID = launch.adapterId.id; clientID = "standin"; linesStartAt1 = true; columnsStartAt1 = true
      }).await()
      when (launch.requestType) {
        DapStartRequest.Attach -> server.attach(launch.arguments).await()
        DapStartRequest.Launch -> server.launch(launch.arguments).await()
      }
    }
    if (!process.initBreakpointsCustomWay()) session.initBreakpoints()
    commandProcessor.execute { server.configurationDone(org.eclipse.lsp4j.debug.ConfigurationDoneArguments()).await() }
    process.mutableState.value = DapXDebugSessionState.Running
    process.sessionInitialized()
    return session
  }

  private suspend fun paused(process: DapXDebugProcess, args: StoppedEventArguments) {
    val exception = if (args.reason == "exception") process.commandProcessor.execute {
      runCatching { server.exceptionInfo(ExceptionInfoArguments().apply { threadId = args.threadId }).await() }.getOrNull()
    }?.let { DapExceptionInfo(it.description, it.details) } else null
    val threads = process.commandProcessor.execute { server.threads().await().threads }.map {
      DapThread(it.id, it.name, if (args.allThreadsStopped == true || it.id == args.threadId) DapThreadState.Paused(args.reason, exception) else DapThreadState.Running)
    }
    val factory = process.presentationFactory
    val context = factory.createSuspendContext(process.commandProcessor, threads.filter { it.state is DapThreadState.Paused },
                                               threads.firstOrNull { it.id == args.threadId })
    for (thread in context.threads) {
      val frames = process.commandProcessor.execute { server.stackTrace(StackTraceArguments().apply { threadId = thread.id }).await().stackFrames }
      context.frames[thread.id] = frames.map { raw ->
        factory.createStackFrame(process.commandProcessor, thread, DapStackFrame(raw)).also {
          (it as? DefaultDapXStackFrame)?.resolver = process.dapDebugSession.virtualFileResolver
        }
      }
    }
    process.session.positionReached(context)
  }
}
