// Stand-in for the host (Python plug-in, debugger): called members only.
package com.jetbrains.python.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.frame.XValue
import javax.swing.Icon
import javax.swing.ImageIcon

/** Python line breakpoints. */
open class PyLineBreakpointType : XLineBreakpointType<XBreakpointProperties<*>>("python-line", "Python Line Breakpoints") {
  override fun getEnabledIcon(): Icon = ImageIcon()
  override fun createBreakpointProperties(file: VirtualFile, line: Int): XBreakpointProperties<*>? = null
}

/** Debugs Python run configurations; its console helpers do nothing in the stand-in (no console UI). */
object PyDebugRunner {
  @JvmStatic
  fun createConsoleCommunication(project: Project, executionResult: ExecutionResult, debugProcess: XDebugProcess, session: XDebugSession) {}

  @JvmStatic
  fun initDebugConsole(project: Project, debugProcess: XDebugProcess, console: ConsoleView, processHandler: ProcessHandler, session: XDebugSession) {}
}


/** Evaluates expressions in a Python frame (a debugged process or a notebook kernel). */
interface PyFrameAccessor {
  /** The variables of [frame]; null when the frame can't be read. */
  fun loadFrame(frame: com.intellij.xdebugger.frame.XStackFrame?): com.intellij.xdebugger.frame.XValueChildrenList? = null
}

/**
 * A Python value of the debugger: its name, its type's name (e.g. "ndarray"), the frame it lives in
 * and its full expression; [value] is its text (null while not loaded), [isErrorOnEval] tells that
 * reading it failed.
 */
open class PyDebugValue(name: String, val type: String?, val frameAccessor: PyFrameAccessor? = null, val fullName: String = name,
                        var value: String? = null, val isErrorOnEval: Boolean = false) : com.intellij.xdebugger.frame.XNamedValue(name) {
  /** The tree node that shows this value, made when first asked for. */
  val valueNodes: List<com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl> by lazy {
    listOf(com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl(name, this, value != null, value))
  }

  override fun computePresentation(node: com.intellij.xdebugger.frame.XValueNode, place: com.intellij.xdebugger.frame.XValuePlace) =
    node.setPresentation(null, type, value ?: "", false)
}

/** How the values of a frame are loaded: all at once, in the background, or each when asked for. */
enum class ValuesPolicy { SYNC, ASYNC, ON_DEMAND }

/** The Python debugger's settings, kept for the application. */
class PyDebuggerSettings private constructor() {
  @Volatile var isSimplifiedView: Boolean = true
  @Volatile var valuesPolicy: ValuesPolicy = ValuesPolicy.SYNC

  companion object {
    private val instance = PyDebuggerSettings()
    @JvmStatic
    fun getInstance(): PyDebuggerSettings = instance
  }
}

/** Where a frame runs: its thread, its id, its name and position. */
data class PyStackFrameInfo(val threadId: String, val id: String, val name: String, val position: PySourcePosition?)

/**
 * A Python frame: its children are what its accessor loads; each load is told on [TOPIC]
 * (application bus), so inline values can follow.
 */
open class PyStackFrame(val project: Project, val frameAccessor: PyFrameAccessor, frameInfo: PyStackFrameInfo,
                        private val position: com.intellij.xdebugger.XSourcePosition?) : com.intellij.xdebugger.frame.XStackFrame() {
  override fun getSourcePosition(): com.intellij.xdebugger.XSourcePosition? = position

  override fun computeChildren(node: com.intellij.xdebugger.frame.XCompositeNode) {
    val values = frameAccessor.loadFrame(this)
    if (values == null) node.setErrorMessage("Frame is not available") else node.addChildren(values, true)
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).stackFrameRefreshed()
  }

  fun interface PyStackFrameRefreshedListener {
    fun stackFrameRefreshed()
  }

  companion object {
    @JvmField
    val TOPIC: com.intellij.util.messages.Topic<PyStackFrameRefreshedListener> =
      com.intellij.util.messages.Topic(PyStackFrameRefreshedListener::class.java)
  }
}

/** The variables view's settings actions. */
object PyVariableViewSettings {
  /** Hides special variables (dunder names, modules, functions, classes) when on. */
  class SimplifiedView(@Suppress("unused") private val debugProcess: XDebugProcess?) :
    com.intellij.openapi.actionSystem.ToggleAction("Simplified Variables View") {
    override fun isSelected(e: com.intellij.openapi.actionSystem.AnActionEvent): Boolean = PyDebuggerSettings.getInstance().isSimplifiedView
    override fun setSelected(e: com.intellij.openapi.actionSystem.AnActionEvent, state: Boolean) {
      PyDebuggerSettings.getInstance().isSimplifiedView = state
    }
  }

  /** One choice per [ValuesPolicy]; choosing one tells the listeners. */
  class VariablesPolicyGroup : com.intellij.openapi.actionSystem.DefaultActionGroup("Variables Loading Policy", true) {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    init {
      for (policy in ValuesPolicy.entries) add(object : com.intellij.openapi.actionSystem.ToggleAction(policy.name) {
        override fun isSelected(e: com.intellij.openapi.actionSystem.AnActionEvent): Boolean = PyDebuggerSettings.getInstance().valuesPolicy == policy
        override fun setSelected(e: com.intellij.openapi.actionSystem.AnActionEvent, state: Boolean) {
          if (!state) return
          PyDebuggerSettings.getInstance().valuesPolicy = policy
          listeners.forEach { it() }
        }
      })
    }

    fun addValuesPolicyListener(listener: () -> Unit) { listeners += listener }
  }
}

/** The pydevd debug process of Python. */
object PyDebugProcess {
  private val group = com.intellij.notification.NotificationGroup("Python Debugger")

  @JvmStatic
  fun getNotificationGroup(): com.intellij.notification.NotificationGroup = group
}

/** A place in Python code as pydevd names it: a file path and a line. */
open class PySourcePosition(val file: String, val line: Int)

/** The expression editors of the Python debugger. */
class PyDebuggerEditorsProvider : com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider()

class PyDebuggerException(message: String) : Exception(message)

/** Maps editor positions to pydevd's (file path, line from 1) and back. */
open class PyLocalPositionConverter {
  open fun convertToPython(position: com.intellij.xdebugger.XSourcePosition): PySourcePosition = PySourcePosition(position.file.path, position.line + 1)

  open fun convertPythonToFrame(filePath: String, line: Int): PySourcePosition = PySourcePosition(filePath, line)

  open fun convertFromPython(position: PySourcePosition, frameName: String): com.intellij.xdebugger.XSourcePosition? =
    com.intellij.xdebugger.XDebuggerUtil.getInstance().createPosition(
      com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(position.file), position.line - 1)
}
