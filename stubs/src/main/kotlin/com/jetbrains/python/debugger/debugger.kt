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
interface PyFrameAccessor

/** A Python value of the debugger: its name, its type's name (e.g. "ndarray"), the frame it lives in and its full expression. */
open class PyDebugValue(val name: String, val type: String?, val frameAccessor: PyFrameAccessor? = null, val fullName: String = name) : XValue()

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
