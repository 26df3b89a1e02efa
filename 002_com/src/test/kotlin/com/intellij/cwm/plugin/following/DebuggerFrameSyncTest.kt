/*
 * Tests debugger frame sync for followers: GuestWithHostProcessSync forwards the host's own frame
 * changes to the session model while the following lifetime lives, and GuestModelsFrameSync maps a
 * frame id fired on a leader's model to the follower host's id for the same frame.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.jetbrains.codeWithMe.model.CodeWithMeDebuggerSessionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.debugger.BackendDebuggerHost
import com.jetbrains.rdserver.debugger.BackendDebuggerHost.Companion.DebugProcessInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class DebuggerFrameSyncTest {
  @Test
  fun `the host's own frame changes go to the follower while following lasts`() {
    val host = BackendDebuggerHost()
    val model = CodeWithMeDebuggerSessionModel()
    val sent = mutableListOf<Int>()
    model.changeFrame.advise(Lifetime.Eternal) { sent += it }
    val following = LifetimeDefinition()
    val processes = ViewableMap<XDebugProcess, DebugProcessInfo>()
    // Advised with the following lifetime, so terminating that lifetime stops the sync.
    processes.advise(following, GuestWithHostProcessSync(following, host))
    val process = XDebugProcess(XDebugSession().apply { suspendContext = XSuspendContext(XExecutionStack("main")) })
    processes[process] = DebugProcessInfo(LifetimeDefinition(), model)

    val (first, second) = XStackFrame() to XStackFrame()
    process.session.setCurrentStackFrame(first)
    // A change made under another client's id, here "ann", is not forwarded.
    ClientId.withClientId(ClientId("ann")) { process.session.setCurrentStackFrame(second) }
    process.session.setCurrentStackFrame(second)
    // After this, the switch back to first must not reach the model.
    following.terminate()
    process.session.setCurrentStackFrame(first)

    // Expected: first, then second from the host's own call; getOrCreateFrameId is relied on to
    // return the same id for a frame it has seen.
    assertEquals(listOf(host.getOrCreateFrameId(null, first), host.getOrCreateFrameId(null, second)), sent)
  }

  @Test
  fun `the leader's frame is shown under the follower's own frame id`() {
    val (leaderHost, followerHost) = BackendDebuggerHost() to BackendDebuggerHost()
    // Registering a frame on the follower first makes its ids differ from the leader's for the
    // same frame.
    followerHost.getOrCreateFrameId(null, XStackFrame())
    val frame = XStackFrame()
    val leaderId = leaderHost.getOrCreateFrameId(null, frame)
    val (leaderModel, followerModel) = CodeWithMeDebuggerSessionModel() to CodeWithMeDebuggerSessionModel()
    val shown = mutableListOf<Int>()
    followerModel.changeFrame.advise(Lifetime.Eternal) { shown += it }
    leaderModel.changeFrame.advise(Lifetime.Eternal, GuestModelsFrameSync(leaderHost, followerHost, followerModel))

    leaderModel.changeFrame.fire(leaderId)
    // An id the leader host never gave out maps to no frame and shows nothing.
    leaderModel.changeFrame.fire(leaderId + 7)

    assertEquals(listOf(followerHost.getOrCreateFrameId(null, frame)), shown)
    assertNotEquals(leaderId, shown.single())
  }
}
