/*
 * Restarts the selected JavaScript call frame through a WipSuspendContextManager, then reports the
 * session position again. Both update and actionPerformed go through the checks in isAvailable.
 * Update passes an empty callback, so only the boolean matters there, while actionPerformed passes
 * the restart step. The restart runs only when a session exists, the current frame is a
 * CallFrameView, its VM uses a WIP suspend manager that supports restarting, and that manager
 * accepts this frame.
 */
package com.intellij.javascript.debugger.actions

import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.wip.WipCallFrame
import org.jetbrains.wip.WipSuspendContextManager

class JSRestartFrameAction : AnAction() {

  init {
    templatePresentation.apply {
      text = JSDebuggerBundle.message("js.restart.frame.text")
      description = JSDebuggerBundle.message("js.restart.frame.description")
      icon = AllIcons.Actions.RestartFrame
    }
  }

  override fun update(e: AnActionEvent) {
    // The empty lambda makes this a pure availability check with no side effects.
    e.presentation.isEnabled = isAvailable(e) { _, _, _ -> }
  }

  override fun actionPerformed(e: AnActionEvent) {
    isAvailable(e) { suspendContextManager, callFrame, xDebugSession ->
      suspendContextManager.restartFrame(callFrame).onSuccess {
        // Reports the session's current suspend context again once the asynchronous restart
        // succeeds.
        xDebugSession.positionReached(xDebugSession.suspendContext)
      }
    }
  }

  /**
   * Each failed check returns false before the callback runs, so the callback runs only when every
   * condition holds.
   */
  private inline fun isAvailable(e: AnActionEvent, onAvailableRunnable: (suspendContextManager: WipSuspendContextManager, callFrame: WipCallFrame, xDebugSession: XDebugSession) -> Unit): Boolean {
    val xDebugSession = DebuggerUIUtil.getSession(e) ?: return false
    val frame = xDebugSession.currentStackFrame as? CallFrameView ?: return false
    val suspendContextManager = frame.vm?.suspendContextManager as? WipSuspendContextManager ?: return false
    // The general capability is checked before asking whether this particular frame can be
    // restarted.
    if (!suspendContextManager.isRestartFrameSupported) return false
    val callFrame = frame.callFrame
    if (!suspendContextManager.canRestartFrame(callFrame)) return false

    onAvailableRunnable(suspendContextManager, callFrame as WipCallFrame, xDebugSession)
    return true
  }
}
