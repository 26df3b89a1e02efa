package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId

/** Follow requests addressed to the user of one session. */
class ClientFollowMeManager(private val session: ClientProjectSession) {
  private val registry get() = FollowMeManager.getInstance(session.project)

  /** Asks this session's user to follow [who]; the host's own user is asked by a notification. */
  fun requestFollowing(who: ClientProjectSession, force: Boolean) {
    if (session.clientId == ClientId.localId) {
      val leader = registry.getUser(who.clientId)
      UserNotifications.askForFollowOtherUser(session.project, leader, force) { registry.registerFollower(session.clientId, who.clientId) }
      return
    }
    GuestFollowMeManager.getInstance(session).model.followingRequest.fire(RdUserFollowingRequest(RdUserId(who.clientId.value), force))
  }

  /** Asks this session's user to stop following. */
  fun requestStopFollowing() {
    if (session.clientId == ClientId.localId) {
      registry.unregisterFollower(session.clientId)
      return
    }
    GuestFollowMeManager.getInstance(session).model.stopFollowingRequest.fire(RdUserId(session.clientId.value))
  }

  companion object {
    fun getInstance(session: ClientProjectSession): ClientFollowMeManager = session.getService(ClientFollowMeManager::class.java)

    /** The follow features of the host build: always on. */
    @JvmStatic
    fun flags(): Any? = this
  }
}
