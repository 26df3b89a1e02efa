package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

/**
 * On each stack frame change in a debug session, gets an id for the current frame and its active
 * execution stack from the host and fires it on the process model's changeFrame signal.
 */
class GuestWithHostStackFrameListener(
  private val process: XDebugProcess,
  private val host: BackendDebuggerHost,
  private val info: BackendDebuggerHost.Companion.DebugProcessInfo
) : XDebugSessionListener {
  override fun stackFrameChanged() {
    val flags = ClientFollowMeManager.flags()
    // Only frame changes made under the local client id are forwarded
    if (!ClientId.isCurrentlyUnderLocalId) return

    val stackFrame = process.session.currentStackFrame ?: return
    // Nothing is sent while the follow flags are unset, or when there is no suspend context or
    // active execution stack.
    if (flags == null) return
    val suspendContext = process.session.suspendContext ?: return
    val activeThread = suspendContext.activeExecutionStack ?: return

    val frameId = host.getOrCreateFrameId(activeThread, stackFrame)
    info.model.changeFrame.fire(frameId)
  }
}
