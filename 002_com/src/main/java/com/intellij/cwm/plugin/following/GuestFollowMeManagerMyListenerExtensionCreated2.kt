package com.intellij.cwm.plugin.following

import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.UserModel

internal class GuestFollowMeManagerMyListenerExtensionCreated2(private val session: ClientProjectSession, private val model: UserModel) : (RdUserId) -> Unit  {
  override fun invoke(toWhomUser: RdUserId) {
    val project = session.project
    val jumpToWhomClient = getClientId(model.users[toWhomUser]!!)
    val jumpToWhomSession = ClientSessionsManager.getProjectSession(project, jumpToWhomClient)!!
    BackendUserOperations.jump(session, jumpToWhomSession)
  }
}
