// Stand-in for the host (user focus of each session on the backend): called members only.
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import standin.host.HostLog

/** Where a session's user is, and sending that user elsewhere. */
@com.intellij.openapi.components.Service
class BackendUserFocusHost {
  @Volatile
  var focus: RdFocusLocation? = null

  fun jumpTo(location: RdToolWindowFocusLocation) {
    focus = location
    HostLog.event("focus sent: ${location.path.joinToString(" / ")}")
  }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientProjectSession): BackendUserFocusHost = session.getService(BackendUserFocusHost::class.java)

    @JvmStatic
    fun getCurrentFocus(session: ClientProjectSession): RdFocusLocation? = getInstance(session).focus
  }
}
