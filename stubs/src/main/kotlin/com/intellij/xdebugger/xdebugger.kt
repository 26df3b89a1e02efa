// Stand-in for the host (debugger of the IDE platform): called members only.
package com.intellij.xdebugger

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.concurrent.CopyOnWriteArrayList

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
