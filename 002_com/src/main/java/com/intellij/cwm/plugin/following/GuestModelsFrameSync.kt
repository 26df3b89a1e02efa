/*
 * Forwards a frame selection from whomHost to whoSession: the frame id is resolved on whomHost,
 * given an id on whoHost, and that id is fired on whoSession's changeFrame signal.
 */
package com.intellij.cwm.plugin.following

import com.jetbrains.codeWithMe.model.CodeWithMeDebuggerSessionModel
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

internal class GuestModelsFrameSync(
  private val whomHost: BackendDebuggerHost,
  private val whoHost: BackendDebuggerHost,
  private val whoSession: CodeWithMeDebuggerSessionModel
) : (Int) -> Unit {

  override operator fun invoke(whomFrameId: Int) {
    if (ClientFollowMeManager.flags() == null) return
    val whomFrame = whomHost.tryGetFrameById(whomFrameId)
    // Ids that whomHost cannot resolve are dropped, so nothing is fired.
    if (whomFrame == null) { return }

    val whoFrameId = whoHost.getOrCreateFrameId(activeThread = null, whomFrame)
    whoSession.changeFrame.fire(whoFrameId)
  }
}
