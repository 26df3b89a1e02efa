package com.intellij.cwm.plugin.following

import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.UserModel

internal class GuestFollowMeManagerMyListenerExtensionCreated4(private val model: UserModel, private val session: ClientProjectSession) : (RdUserId) -> Unit  {
  override fun invoke(userId: RdUserId) {
    // requests issued locally are already handled
    if (UserRequestFollowingCookie.isLocalChange) return

    val targetClientId = getClientId(model.users[userId]!!)
    val targetSession = ClientSessionsUtil.session(session.project, targetClientId)
    BackendUserOperations.requestStopFollowing(session, targetSession)
  }
}
