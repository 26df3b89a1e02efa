/*
 * Keeps one guest's users model in step with the project's follow registry, and acts on what the
 * guest sends back. On construction it views the registry's user properties, users and follower
 * pairs under serviceLifetime. It copies each entry into the model and removes it again when that
 * entry's own lifetime ends. It also advises the model's follow property and its jump,
 * follow-request and stop-request signals, turning each into a registry change or a call into
 * BackendUserOperations. Disposing the service ends serviceLifetime, which drops every
 * subscription and runs every removal.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel

/**
 * The host's side of one guest's users model: mirrors the follow registry into the guest's model,
 * and carries out what the guest asks for (follow, jump, follow requests).
 */
class GuestFollowMeManager(val session: ClientProjectSession) : Disposable {
  val commonFollowMeManager: FollowMeManager = FollowMeManager.getInstance(session.project)
  /**
   * Parent of every view and advise made here; ending it ends all of them.
   */
  val serviceLifetime: LifetimeDefinition = LifetimeDefinition()
  val model: UserModel = session.protocolModel.userModel

  init {
    startListening()
  }

  /**
   * Terminating runs the onTermination removals registered by the three listeners, so the mirrored
   * entries leave the model.
   */
  override fun dispose() = serviceLifetime.terminate()

  internal fun startListening() {
    commonFollowMeManager.userProperties.view(serviceLifetime, userPropertyListener(this))
    commonFollowMeManager.users.view(serviceLifetime, usersListener(this))
    commonFollowMeManager.followers.view(serviceLifetime, followersListener(this))

    GuestFollowMeManager.MyListener().extensionCreated(serviceLifetime, session, model)
  }

  class MyListener {
    fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: UserModel) {
      val followProperty: RdProperty<RdUserId?> = model.follow
      // followersListener also writes this property when the registry changes; the isLocalChange
      // check keeps those writes from being fed back into the registry.
      followProperty.advise(lifetime) { targetUserId: RdUserId? ->
        // only react to changes coming from the other side
        if (followProperty.isLocalChange) return@advise

        val manager = FollowMeManager.getInstance(session.project)
        if (targetUserId == null) {
          manager.unregisterFollower(session.clientId)
        }
        else {
          // Ids are looked up in model.users, which usersListener fills by RdUserId; an id that is
          // not there throws here.
          val targetUser = model.users[targetUserId]!!
          manager.registerFollower(session.clientId, getClientId(targetUser))
        }
      }

      model.jumpTo.advise(lifetime) { toWhomUser: RdUserId ->
        val project = session.project
        val jumpToWhomClient = getClientId(model.users[toWhomUser]!!)
        // Throws when the target client has no session in this project.
        val jumpToWhomSession = ClientSessionsManager.getProjectSession(project, jumpToWhomClient)!!
        BackendUserOperations.jump(session, jumpToWhomSession)
      }

      // The request names the user to follow; that user is resolved to a session and passed,
      // together with force and this guest's session.
      model.followingRequest.advise(lifetime) { request: RdUserFollowingRequest ->
        // requests issued locally are already handled
        if (UserRequestFollowingCookie.isLocalChange) return@advise

        val followClient = getClientId(model.users[request.userId]!!)
        val followFrom = ClientSessionsUtil.session(session.project, followClient)
        BackendUserOperations.requestFollowing(session, followFrom, request.force)
      }

      model.stopFollowingRequest.advise(lifetime) { userId: RdUserId ->
        // requests issued locally are already handled
        if (UserRequestFollowingCookie.isLocalChange) return@advise

        val targetClientId = getClientId(model.users[userId]!!)
        val targetSession = ClientSessionsUtil.session(session.project, targetClientId)
        BackendUserOperations.requestStopFollowing(session, targetSession)
      }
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

/**
 * Keyed by the user's RdUserId rather than the registry's ClientId, matching the lookups in
 * MyListener.
 */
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
      // An entry (who, whom) means who follows whom; the guest may be on either side, so both
      // checks run.
      val leadId = RdUserId(whom.value)
      manager.model.follow.value = leadId
      // Clears the lead only while it is still this one: if the guest's lead changed to B before
      // the entry for A ends, A's termination leaves B in place.
      lifetime.onTermination { if (manager.model.follow.value == leadId) manager.model.follow.value = null }
    }
    if (whom == guest) {
      val followerId = RdUserId(who.value)
      manager.model.followers.add(followerId)
      lifetime.onTermination { manager.model.followers.remove(followerId) }
    }
  }
