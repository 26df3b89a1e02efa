// Stand-in for the host (IDE platform, debug adapter protocol client): called members only. The
// messages are lsp4j's; the stand-in starts a session, keeps its threads and frames and hands
// requests to the adapter in order.
package com.intellij.platform.dap

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.*
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

open class DebugAdapterId(val id: String, val displayName: String)

enum class DapStartRequest { Launch, Attach }

class LaunchRequestArguments(val adapterId: DebugAdapterId, val requestType: DapStartRequest, val arguments: Map<String, Any>)

/** Gives the launch or attach arguments of the run profiles it applies to. */
interface DapLaunchArgumentsProvider {
  fun isApplicable(executorId: String, profile: RunProfile): Boolean
  fun getLaunchArguments(project: Project, profile: RunProfile): LaunchRequestArguments

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DapLaunchArgumentsProvider> = ExtensionPointName("com.intellij.platform.dap.launchArgumentsProvider")
  }
}

/** Supplies the descriptor of one debug adapter. */
interface DebugAdapterSupportProvider<T : DebugAdapterId> {
  fun getAdapterId(): T
  fun createDebugAdapterDescriptor(project: Project): DebugAdapterDescriptor<T>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DebugAdapterSupportProvider<*>> = ExtensionPointName("com.intellij.platform.dap.debugAdapterSupportProvider")
  }
}

/** How a debug adapter is started and talked to. */
abstract class DebugAdapterDescriptor<T : DebugAdapterId> {
  abstract fun getId(): T
  open fun configureProfileState(environment: ExecutionEnvironment, state: RunProfileState) {}
  abstract fun getDebugAdapterServerClass(): Class<out IDebugProtocolServer>
  abstract fun createClient(eventConsumer: DapEventConsumer, environment: ExecutionEnvironment, executionResult: ExecutionResult?,
                            commandProcessor: DapCommandProcessor, sessionScope: CoroutineScope): DapClient
  abstract suspend fun launchDebugAdapter(environment: ExecutionEnvironment, executionResult: ExecutionResult?, sessionId: String): DebugAdapterHandle
  abstract fun getBreakpointsDescription(): DapBreakpointsDescription
  open fun createVirtualFileResolver(): DapVirtualFileResolver = DefaultDapVirtualFileResolver()
  abstract fun createXDebugProcess(session: XDebugSession, dapDebugSession: DapDebugSession, xDebugProcessScope: CoroutineScope,
                                   globalScope: CoroutineScope, debugAdapterDescriptor: DebugAdapterDescriptor<*>,
                                   executionEnvironment: ExecutionEnvironment, executionResult: ExecutionResult?,
                                   startRequestType: DapStartRequest, startRequestArguments: Map<String, Any>): DapXDebugProcess
}

/** The breakpoint types of an adapter, and which exception breakpoints an exception stops at. */
abstract class DapBreakpointsDescription(
  lineBreakpointType: Class<out XLineBreakpointType<*>>,
  exceptionBreakpointType: Class<out XBreakpointType<*, *>>,
) {
  abstract fun doesExceptionMatchBreakpoint(exceptionInfo: DapExceptionInfo, breakpoint: DapExceptionBreakpoint): Boolean
}

class DapExceptionBreakpoint(val ideBreakpoint: XBreakpoint<*>)

/** What the adapter told about the exception a thread stopped at. */
class DapExceptionInfo(val message: String?, val rawDetails: ExceptionDetails?)

/** Finds the file of a path that the adapter names. */
interface DapVirtualFileResolver {
  fun resolve(path: String): VirtualFile?
}

/** Resolves paths of the local file system. */
open class DefaultDapVirtualFileResolver : DapVirtualFileResolver {
  override fun resolve(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)
}

/** Receives the adapter's events. */
interface DapEventConsumer {
  fun stopped(args: StoppedEventArguments?) {}
  fun initialized() {}
  fun capabilities(args: CapabilitiesEventArguments?) {}
  fun thread(args: ThreadEventArguments?) {}
  fun continued(args: ContinuedEventArguments?) {}
  fun terminated(args: TerminatedEventArguments?) {}
  fun breakpoint(args: BreakpointEventArguments?) {}
  fun process(args: ProcessEventArguments?) {}
  fun exited(args: ExitedEventArguments?) {}
  fun output(args: OutputEventArguments?) {}
  fun progressStart(args: ProgressStartEventArguments?) {}
  fun progressUpdate(args: ProgressUpdateEventArguments?) {}
  fun progressEnd(args: ProgressEndEventArguments?) {}
}

/** The client end of the protocol: hands the adapter's events to [eventConsumer]. */
open class DapClient(val eventConsumer: DapEventConsumer) : IDebugProtocolClient {
  override fun stopped(args: StoppedEventArguments?) = eventConsumer.stopped(args)
  override fun initialized() = eventConsumer.initialized()
  override fun capabilities(args: CapabilitiesEventArguments?) = eventConsumer.capabilities(args)
  override fun thread(args: ThreadEventArguments?) = eventConsumer.thread(args)
  override fun continued(args: ContinuedEventArguments?) = eventConsumer.continued(args)
  override fun terminated(args: TerminatedEventArguments?) = eventConsumer.terminated(args)
  override fun breakpoint(args: BreakpointEventArguments?) = eventConsumer.breakpoint(args)
  override fun process(args: ProcessEventArguments?) = eventConsumer.process(args)
  override fun exited(args: ExitedEventArguments?) = eventConsumer.exited(args)
  override fun output(args: OutputEventArguments?) = eventConsumer.output(args)
  override fun progressStart(args: ProgressStartEventArguments?) = eventConsumer.progressStart(args)
  override fun progressUpdate(args: ProgressUpdateEventArguments?) = eventConsumer.progressUpdate(args)
  override fun progressEnd(args: ProgressEndEventArguments?) = eventConsumer.progressEnd(args)
}

/** Where a command runs: [server] is the adapter's proxy. */
class CommandScope(val server: IDebugProtocolServer)

/** Runs commands against the adapter one after another. */
class DapCommandProcessor(private val scope: CoroutineScope) {
  lateinit var server: IDebugProtocolServer
  private val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

  init {
    scope.launch { for (command in queue) command() }
  }

  fun submitCommand(command: suspend CommandScope.() -> Unit): Job {
    val done = CompletableDeferred<Unit>()
    queue.trySend { runCatching { CommandScope(server).command() }.fold({ done.complete(it) }, { done.completeExceptionally(it) }) }
    return done
  }

  suspend fun <T> execute(command: suspend CommandScope.() -> T): T {
    val result = CompletableDeferred<T>()
    queue.trySend { runCatching { CommandScope(server).command() }.fold({ result.complete(it) }, { result.completeExceptionally(it) }) }
    return result.await()
  }
}

/** A session with one adapter: its resolver and the commands sent to it. */
class DapDebugSession(val virtualFileResolver: DapVirtualFileResolver, val commandProcessor: DapCommandProcessor)

sealed class DapThreadState {
  object Running : DapThreadState()
  class Paused(val reason: String?, val exceptionInfo: DapExceptionInfo?) : DapThreadState()
}

class DapThread(val id: Int, val name: String, val state: DapThreadState)

/** A line and column in a frame's source, as the adapter sends them (from 1). */
class DapPosition(val line: Int, val column: Int)

/** A frame as the adapter reported it. */
class DapStackFrame(val raw: StackFrame) {
  val source: Source? get() = raw.source
  val startPosition: DapPosition get() = DapPosition(raw.line, raw.column)

  suspend fun evaluate(scope: CommandScope, expression: String): DapEvaluationResult = try {
    val response = scope.server.evaluate(EvaluateArguments().apply { this.expression = expression; frameId = raw.id }).await()
    DapEvaluationResult.Success(DapVariable(Variable().apply {
      name = expression; value = response.result; type = response.type; variablesReference = response.variablesReference
    }))
  }
  catch (e: Exception) {
    DapEvaluationResult.Failure(e.message)
  }

  suspend fun scopes(scope: CommandScope): List<DapScope> =
    scope.server.scopes(ScopesArguments().apply { frameId = raw.id }).await().scopes.map { DapScope(it) }
}

class DapScope(val raw: Scope) {
  suspend fun variables(scope: CommandScope): List<DapVariable> =
    scope.server.variables(VariablesArguments().apply { variablesReference = raw.variablesReference }).await().variables.map { DapVariable(it) }
}

class DapVariable(val raw: Variable) {
  val name: String get() = raw.name
  val value: String? get() = raw.value
}

sealed class DapEvaluationResult {
  class Success(val variable: DapVariable) : DapEvaluationResult()
  class Failure(val message: String?) : DapEvaluationResult()
}
