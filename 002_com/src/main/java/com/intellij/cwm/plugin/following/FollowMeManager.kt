/*
 * Keeps the session's users, their per-user properties and colour buckets, and a map of who
 * follows whom. registerUser adds a user and derives a ConnectableUser for it through the
 * init-time flowInto. It links that user's connected flag into its properties and undoes all of
 * this, including any follow links to or from the user, when the given lifetime ends. Follow links
 * point from follower to followed, and following someone who already follows a third user is
 * redirected to that third user. Public methods check the dispatch thread through the subclass
 * hook.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

abstract class FollowMeManager(private val lifetime: Lifetime) {
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  /**
   * Key follows value, so each client follows at most one other client at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  private val occupiedColorBuckets = mutableListOf<Int>()
  private var nextId = 0;

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * A snapshot copy, filtered by each user's connected value at the moment of the call.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val telephonyUsersCounter = OptProperty<Int>(0)

  init {
    // Each user entry gets a ConnectableUser that starts out connected and is removed with it, for
    // as long as the manager's lifetime lasts.
    myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
  }

  protected abstract fun assertIsDispatchThread()

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()

    // Kotlin assert only runs with JVM assertions enabled, so elsewhere a duplicate registration
    // goes on unchecked.
    assert(users.containsKey(clientId).not()) { "Client is already registered: $clientId" }
    // The bucket is chosen against the buckets already taken and then reserved, until this user's
    // lifetime ends.
    val bucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(bucket)

    val userId = RdUserId(clientId.value)

    val userProperties = RdUserProperties()
    // Mirror the connected state of this client's connectable user into its properties
    connectableUsers.view(lifetime) { connectableUserLifetime, event ->
      if (event.key.value == userId.clientIdValue) {
        event.value.connected.flowInto(connectableUserLifetime, userProperties.connected)
      }
    }

    // Properties are stored before the user model, so observers of users can already look them up.
    myUserProperties[userId] = userProperties

    myUsers[clientId] = RdUserModel(userId, userName, bucket)
    LOG.debug { "User ${userName} has been registered for client id ${clientId.value}" }

    lifetime.onTermination {
      assertIsDispatchThread()

      assert(users.containsKey(clientId)) { "Client has not been unregistered: ${clientId.value}" }
      LOG.debug { "User ${userName} has been unregistered for client id ${clientId.value}" }

      occupiedColorBuckets.remove(bucket)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)
      myFollowers.remove(clientId)
      // Iterates over a copy because entries are removed from the same map inside the loop.
      for ((follower, followed) in followers.toList()) {
        if (followed == clientId) {
          myFollowers.remove(follower)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    // Throws IllegalStateException for a client that was never registered or is already
    // unregistered.
    return checkNotNull(users[clientId]) { "Cannot find user for client id $clientId" }
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return checkNotNull(userProperties[RdUserId(clientId.value)]) { "Cannot find user properties for client id $clientId" }
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    assert(who != whom) { "Can't follow himself: $who" }

    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    val whoName = whoUser.name
    val whomName = whomUser.name
    LOG.info("User $whoName ($who) is now following $whomName: $whom")

    // Example: B follows C and A asks to follow B, so transitiveId is C and A ends up following C.
    // If B follows A instead, transitiveId equals who and the direct mutual follow is kept. Only
    // one hop is resolved.
    val transitiveId = followers[whom]
    myFollowers[who] = whom
    if (transitiveId != null && transitiveId != who) {
      // The followed user is following someone else, so follow that user instead
      myFollowers[who] = transitiveId
      // Runs after the map already holds the retargeted link.
      onFollowingRetargeted(transitiveId, who, whomUser)
    }
  }

  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    val user = getUser(who)
    val userName = user.name

    LOG.info("User $userName ($who) is no more following anyone")
    // Clients following who keep their links.
    myFollowers.remove(who)
  }

  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers


  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)
  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

  /**
   * Mutual following is reachable because registerFollower keeps a direct link when the followed
   * user already follows the requester.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean =
    isFollowing(user1, user2) && isFollowing(user2, user1)

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * A linear scan over every follow link, with no index by followed user.
   */
  fun getFollowers(whom: ClientId): List<ClientId> =
    followers.entries.filter { it.value == whom }.map { it.key }.toList()

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> =
    getFollowers(whom).filter { it != ClientId.localId }.toList()

  companion object {
    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    fun getInstance(project: Project): FollowMeManager = project.service<FollowMeManager>()
  }
}
