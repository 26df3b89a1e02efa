// Stand-in for the host (usage statistics of shared sessions): called members only. Events are recorded, not sent.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import standin.host.HostLog

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    @JvmStatic fun onCircleLeftClickStart(user: RdUserModel) = HostLog.event("statistics: circle follow ${user.userId.clientIdValue}")
    @JvmStatic fun onCircleLeftClickStop(user: RdUserModel) = HostLog.event("statistics: circle stop ${user.userId.clientIdValue}")
    @JvmStatic fun onCircleRightClick(user: RdUserModel) = HostLog.event("statistics: circle menu ${user.userId.clientIdValue}")

    /**
     * The permissions and unattended arguments are left out of the recorded event here.
     */
    @JvmStatic
    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guests: Int, permissions: Any?, transport: Any?, unattended: Boolean) =
      HostLog.event("statistics: guest connected $clientId to $sessionId ($guests guests, $transport)")

    @JvmStatic
    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guests: Int, minutes: Int) =
      HostLog.event("statistics: guest disconnected $clientId from $sessionId after $minutes min")
  }
}
