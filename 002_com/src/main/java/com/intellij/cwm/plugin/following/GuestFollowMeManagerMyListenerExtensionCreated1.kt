package com.intellij.cwm.plugin.following

import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.framework.impl.RdProperty

internal class GuestFollowMeManagerMyListenerExtensionCreated1(private val followProperty: RdProperty<RdUserId?>, private val session: ClientProjectSession, private val model: UserModel) : (RdUserId?) -> Unit  {
  override fun invoke(targetUserId: RdUserId?) {
    // only react to changes coming from the other side
    if (followProperty.isLocalChange) return

    val manager = FollowMeManager.getInstance(session.project)
    if (targetUserId == null) {
      manager.unregisterFollower(session.clientId)
    }
    else {
      val targetUser = model.users[targetUserId]!!
      manager.registerFollower(session.clientId, getClientId(targetUser))
    }
  }
}
