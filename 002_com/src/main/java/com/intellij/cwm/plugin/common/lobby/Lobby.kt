package com.intellij.cwm.plugin.common.lobby

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.codeWithMe.m.mB
import com.jetbrains.codeWithMe.m.mO

/**
 * The lobby's view of a hosted session. The lobby server is not part of this program: what would
 * be reported to it is logged.
 */
class LobbySessionClient(val sessionId: String) {
  suspend fun onClientConnected(transport: mB, clientInstallId: String, clientMoniker: String?, userSubject: String?) =
    logger<LobbySessionClient>().info("Session $sessionId: client $clientInstallId connected over $transport ($clientMoniker, $userSubject)")

  suspend fun onClientDisconnected(transport: mB, durationMillis: Long, reason: String, clientInstallId: String,
                                   clientMoniker: String?, userSubject: String?) =
    logger<LobbySessionClient>().info("Session $sessionId: client $clientInstallId left after $durationMillis ms over $transport: $reason")
}

object ClientMonikers {
  /** Names the kind of client that signed in through [authSource]. */
  fun getMoniker(authSource: mO): String = authSource.javaClass.simpleName
}
