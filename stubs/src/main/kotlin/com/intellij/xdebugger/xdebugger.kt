// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.frame.XSuspendContext
import org.jetbrains.concurrency.Promise
import standin.host.HostLog
import com.intellij.xdebugger.frame.XStackFrame
import java.util.concurrent.CopyOnWriteArrayList

/** A line (from 0) in a file. */
open class XSourcePosition(open val file: VirtualFile, open val line: Int) {
  override fun equals(other: Any?): Boolean = other is XSourcePosition && other.file == file && other.line == line
  override fun hashCode(): Int = file.hashCode() * 31 + line
  override fun toString(): String = "${file.path}:$line"
}

/** The project's debugger state; one per project. */
class XDebuggerManager private constructor() {
  val breakpointManager: XBreakpointManager = XBreakpointManager()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager =
      project.getUserData(KEY) ?: XDebuggerManager().also { project.putUserData(KEY, it) }

    private val KEY = com.intellij.openapi.util.Key.create<XDebuggerManager>("XDebuggerManager")
  }
}

/** The debugger side of a debugged process. */
open class XDebugProcess(val session: XDebugSession) {
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()
  open fun getProcessHandler(): ProcessHandler? = null
  open fun createConsole(): ExecutionConsole? = null
  open fun getEditorsProvider(): com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider? = null
  /** The getter read as a property, as the host's Java class allows. */
  @get:JvmName("editorsProviderProperty")
  val editorsProvider: com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider? get() = getEditorsProvider()
  open fun sessionInitialized() {}
  open fun checkCanInitBreakpoints(): Boolean = true
  open fun stopAsync(): Promise<Any> = Promise.resolved<Any>(Unit)
}

interface XDebugSessionListener {
  fun stackFrameChanged() {}
}

/**
 * One debug session: its process, where it is suspended and which frame the user looks at, and
 * the errors it reported.
 */
open class XDebugSession(private val projectOrNull: Project?) {
  constructor() : this(null)

  val project: Project get() = projectOrNull!!
  lateinit var debugProcess: XDebugProcess
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  @Volatile
  var suspendContext: XSuspendContext? = null
  var currentStackFrame: XStackFrame? = null
    private set
  /** Where the frame the user looks at stands. */
  val currentPosition: XSourcePosition? get() = currentStackFrame?.getSourcePosition()
  @Volatile
  var isStopped: Boolean = false
    private set
  val errors: MutableList<String> = CopyOnWriteArrayList()

  fun addSessionListener(listener: XDebugSessionListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent, object : Disposable { override fun dispose() { listeners.remove(listener) } })
  }

  fun setCurrentStackFrame(frame: XStackFrame) {
    currentStackFrame = frame
    listeners.forEach { it.stackFrameChanged() }
  }

  fun reportError(message: String) {
    errors += message
    HostLog.event("debugger error: $message")
  }

  fun positionReached(context: XSuspendContext?) { suspendContext = context }

  fun sessionResumed() { suspendContext = null }

  /** Registers the project's breakpoints with the handlers of the process whose type they have. */
  fun initBreakpoints() {
    if (!debugProcess.checkCanInitBreakpoints()) return
    for (handler in debugProcess.getBreakpointHandlers()) {
      for (breakpoint in XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints) {
        if (handler.breakpointTypeClass.isInstance(breakpoint.type)) handler.registerBreakpointUnchecked(breakpoint)
      }
    }
  }

  fun stop() {
    if (isStopped) return
    isStopped = true
    debugProcess.stopAsync()
  }
}

/** Makes debugger positions. */
class XDebuggerUtil private constructor() {
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? = file?.let { XSourcePosition(it, line) }

  companion object {
    private val instance = XDebuggerUtil()
    @JvmStatic
    fun getInstance(): XDebuggerUtil = instance
  }
}

object XDebuggerBundle : com.intellij.DynamicBundle("messages.XDebuggerBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
