// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.concurrent.CopyOnWriteArrayList

/** A line (from 0) in a file. */
class XSourcePosition(val file: VirtualFile, val line: Int)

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

interface XDebugSessionListener {
  fun stackFrameChanged() {}
}

/** A debugging session: where it is suspended and which frame the user looks at. */
class XDebugSession {
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  var suspendContext: XSuspendContext? = null
  var currentStackFrame: XStackFrame? = null
    private set

  fun addSessionListener(listener: XDebugSessionListener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent, object : Disposable { override fun dispose() { listeners.remove(listener) } })
  }

  fun setCurrentStackFrame(frame: XStackFrame) {
    currentStackFrame = frame
    listeners.forEach { it.stackFrameChanged() }
  }
}

open class XDebugProcess(val session: XDebugSession)
