// Stand-in for the host (the WebKit/Chrome inspector protocol client of the JavaScript debugger):
// called members only. No browser or Node.js VM runs here: a restart is recorded and succeeds.
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.SuspendContextManager
import standin.host.HostLog

/** A call frame as the protocol reports it; [canBeRestarted] is its `canBeRestarted` flag. */
class WipCallFrame(val id: String, val canBeRestarted: Boolean = true) : CallFrame

/** Pauses, resumes and restarts frames of a VM spoken to over the protocol. */
class WipSuspendContextManager(val isRestartFrameSupported: Boolean) : SuspendContextManager {
  val restartedFrames: MutableList<WipCallFrame> = mutableListOf()

  fun canRestartFrame(callFrame: CallFrame): Boolean = callFrame is WipCallFrame && callFrame.canBeRestarted

  fun restartFrame(callFrame: WipCallFrame): Promise<Boolean> {
    restartedFrames += callFrame
    HostLog.event("wip: Debugger.restartFrame ${callFrame.id}")
    return Promise.resolved(true)
  }
}
