package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel

/**
 * The host's side of one guest's users model: mirrors the follow registry into the guest's model,
 * and carries out what the guest asks for (follow, jump, follow requests).
 */
class GuestFollowMeManager(val session: ClientProjectSession) : Disposable {
  val commonFollowMeManager: FollowMeManager = FollowMeManager.getInstance(session.project)
  val serviceLifetime: LifetimeDefinition = LifetimeDefinition()
  val model: UserModel = session.protocolModel.userModel

  init {
    startListening()
  }

  override fun dispose() = serviceLifetime.terminate()

  class MyListener {
    fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: UserModel) {
      model.follow.advise(lifetime, GuestFollowMeManagerMyListenerExtensionCreated1(model.follow, session, model))
      model.jumpTo.advise(lifetime, GuestFollowMeManagerMyListenerExtensionCreated2(session, model))
      model.followingRequest.advise(lifetime, GuestFollowMeManagerMyListenerExtensionCreated3(model, session))
      model.stopFollowingRequest.advise(lifetime, GuestFollowMeManagerMyListenerExtensionCreated4(model, session))
    }
  }

  companion object {
    fun getInstance(session: ClientProjectSession): GuestFollowMeManager = session.getService(GuestFollowMeManager::class.java)
  }
}

internal fun userPropertyListener(manager: GuestFollowMeManager): (Lifetime, Map.Entry<RdUserId, RdUserProperties>) -> Unit =
  { lifetime, (id, properties) ->
    manager.model.userProperties[id] = properties
    lifetime.onTermination { manager.model.userProperties.remove(id) }
  }

internal fun usersListener(manager: GuestFollowMeManager): (Lifetime, Map.Entry<ClientId, RdUserModel>) -> Unit =
  { lifetime, (_, user) ->
    manager.model.users[user.userId] = user
    lifetime.onTermination { manager.model.users.remove(user.userId) }
  }

/** The guest's lead is whom it follows; its followers are those that follow it. */
internal fun followersListener(manager: GuestFollowMeManager): (Lifetime, Map.Entry<ClientId, ClientId>) -> Unit =
  { lifetime, (who, whom) ->
    val guest = manager.session.clientId
    if (who == guest) {
      val leadId = RdUserId(whom.value)
      manager.model.follow.value = leadId
      lifetime.onTermination { if (manager.model.follow.value == leadId) manager.model.follow.value = null }
    }
    if (whom == guest) {
      val followerId = RdUserId(who.value)
      manager.model.followers.add(followerId)
      lifetime.onTermination { manager.model.followers.remove(followerId) }
    }
  }
