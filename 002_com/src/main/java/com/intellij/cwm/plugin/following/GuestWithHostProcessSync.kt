/*
 * For each entry event from the viewable map of debug processes, attaches a
 * GuestWithHostStackFrameListener to that process's session, so its frame changes are sent on the
 * process model. The listener is removed when either the following lifetime or the process
 * lifetime ends, whichever comes first.
 */
package com.intellij.cwm.plugin.following

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

internal class GuestWithHostProcessSync(
  private val followingLifetime: Lifetime,
  private val host: BackendDebuggerHost
) : (IViewableMap.Event<XDebugProcess, BackendDebuggerHost.Companion.DebugProcessInfo>) -> Unit {

  override operator fun invoke(event: IViewableMap.Event<XDebugProcess, BackendDebuggerHost.Companion.DebugProcessInfo>) {
    val flags = ClientFollowMeManager.flags()
    val process = event.key
    if (flags == null) return
    // Events without a new value carry no process info and are ignored.
    val info = event.newValueOpt ?: return

    val listenerLifetime = followingLifetime.intersect(info.processLifetime)

    val listener = GuestWithHostStackFrameListener(process, host, info)
    process.session.addSessionListener(listener, listenerLifetime.createNestedDisposable())
  }
}
