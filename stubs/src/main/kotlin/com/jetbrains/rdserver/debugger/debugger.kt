// Stand-in for the host (debugger of the backend, per session): called members only.
package com.jetbrains.rdserver.debugger

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.codeWithMe.model.CodeWithMeDebuggerSessionModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** Gives the stack frames that one session shows numbers of its own. */
class BackendDebuggerHost {
  private val frames = ArrayList<XStackFrame>()

  @Synchronized
  fun getOrCreateFrameId(activeThread: XExecutionStack?, frame: XStackFrame): Int =
    frames.indexOf(frame).takeIf { it >= 0 } ?: frames.size.also { frames.add(frame) }

  @Synchronized
  fun tryGetFrameById(id: Int): XStackFrame? = frames.getOrNull(id)

  companion object {
    class DebugProcessInfo(val processLifetime: Lifetime, val model: CodeWithMeDebuggerSessionModel)
  }
}
