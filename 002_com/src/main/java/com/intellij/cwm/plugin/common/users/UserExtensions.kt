package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserModel

/** The client id of [user]: users are named by their client's id. */
fun getClientId(user: RdUserModel): ClientId = ClientId(user.userId.clientIdValue)

/** Whether this user is the one the current code works for. */
fun RdUserModel.isMe(): Boolean = userId.clientIdValue == ClientId.current.value

/** Whether this user is the host's own user. */
fun RdUserModel.isHost(): Boolean = userId.clientIdValue == ClientId.defaultLocalId.value

/** The host owns the session. */
fun RdUserModel.isOwner(): Boolean = isHost()

/** The host's user, when it is one of the other users. */
fun UserManager.getHost(): RdUserModel? = users.firstOrNull { it.isHost() }
