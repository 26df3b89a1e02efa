package com.intellij.cwm.plugin.following

import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.UserModel

internal class GuestFollowMeManagerMyListenerExtensionCreated3(private val model: UserModel, private val session: ClientProjectSession) : (RdUserFollowingRequest) -> Unit  {
  override fun invoke(request: RdUserFollowingRequest) {
    // requests issued locally are already handled
    if (UserRequestFollowingCookie.isLocalChange) return

    val followClient = getClientId(model.users[request.userId]!!)
    val followFrom = ClientSessionsUtil.session(session.project, followClient)
    BackendUserOperations.requestFollowing(session, followFrom, request.force)
  }
}
