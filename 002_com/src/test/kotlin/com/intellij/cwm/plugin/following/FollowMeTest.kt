/*
 * Tests the follow feature of a shared project from both ends. The host-side registry
 * (FollowMeManager) tracks who follows whom. Each joining guest gets a UserModel bound to its
 * session's protocol model, so a change made on either side shows up on the other. The join helper
 * does what the host does when a guest arrives, and terminating the lifetime it returns is how
 * that guest leaves. Each test opens a project in a fresh temporary folder and closes it
 * afterwards.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.host.Host
import java.nio.file.Path

/** The host's follow registry, and a guest's users model joined to it over the session's wire. */
class FollowMeTest {
  private lateinit var project: Project
  /**
   * The local client id stands for the host; its value is used both as a key in the guests' users
   * map and as a follow target.
   */
  private val host = ClientId.localId

  @BeforeEach
  fun open(@TempDir folder: Path) {
    project = Host.openProject(folder.toString())
  }

  @AfterEach
  fun close() = Host.closeProject(project)

  /**
   * Holds three things a test needs: the id to query the registry with, the lifetime whose
   * termination makes the guest leave, and the guest-side model bound to the wire.
   */
  private class Guest(val id: ClientId, val lifetime: LifetimeDefinition, val model: UserModel)

  /**
   * What the host does when a guest joins: the guest's model bound to the host's side of the wire, the
   * user registered, a session added (the host creates its preload client services, so the GuestFollowMeManager).
   */
  private fun join(id: String, name: String): Guest {
    val clientId = ClientId(id)
    val session = ClientProjectSession(project, ClientAppSession(clientId, ClientKind.GUEST, name))
    // The guest model is bound before the user is registered and the session added, so whatever
    // those steps publish to the session's user model reaches this model too.
    val guestModel = UserModel().also { it.bind(session.protocolModel.userModel) }
    val lifetime = LifetimeDefinition()
    // The user is registered under this lifetime; the second test ends it and expects the user and
    // its follower entry to be gone.
    FollowMeManager.getInstance(project).registerUser(lifetime, clientId, name)
    project.getService(ClientSessionsManager::class.java).addSession(session)
    return Guest(clientId, lifetime, guestModel)
  }

  @Test
  fun `a guest's session starts its follow manager, its follow choice reaches the registry, and the host's reaches the guest`() {
    val registry = FollowMeManager.getInstance(project)
    val ann = join("ann", "Ann")
    // Right after joining, the guest's users hold exactly two keys, the host and itself, compared
    // through each RdUserId's clientIdValue.
    assertEquals(setOf(host.value, "ann"), ann.model.users.keys.map { it.clientIdValue }.toSet())

    // Guest-to-host direction: writing the guest-side follow property makes the registry list ann
    // as the host's only follower.
    ann.model.follow.value = RdUserId(host.value)
    assertEquals(listOf(ann.id), registry.getFollowers(host))

    // Host-to-guest direction: the first argument follows the second, so here the host follows
    // ann. Ann's model then lists the host among her followers, and host and guest count as fully
    // synced.
    registry.registerFollower(host, ann.id)
    assertTrue(registry.isFullSyncBetweenHostAndClient(ann.id))
    assertEquals(listOf(RdUserId(host.value)), ann.model.followers.toList())

    // Clearing the guest's follow removes her from the host's followers; unregistering the host as
    // a follower then empties ann's followers list.
    ann.model.follow.value = null
    assertTrue(registry.getFollowers(host).isEmpty())
    registry.unregisterFollower(host)
    assertTrue(ann.model.followers.isEmpty())
  }

  @Test
  fun `following a follower follows its lead, and leaving drops the user and its followers`() {
    val registry = FollowMeManager.getInstance(project)
    val ann = join("ann", "Ann")
    val bob = join("bob", "Bob")
    // Host, ann and bob get three distinct color buckets.
    assertEquals(3, registry.users.values.map { it.colorBucket }.distinct().size)

    val retargets = mutableListOf<RdUserFollowingRetarget>()
    // The retarget listener is attached before any follow is registered, so it catches the event
    // that bob's registration raises.
    bob.model.followingRetarget.advise(Lifetime.Eternal) { retargets += it }
    registry.registerFollower(ann.id, host)
    // Bob asks to follow ann, who already follows the host. The registry retargets bob to the
    // host, emits one retarget event from Ann to the host's name, and sets bob's follow property
    // to the host.
    registry.registerFollower(bob.id, ann.id)
    assertTrue(registry.isFollowing(bob.id, host))
    assertEquals(listOf("Ann" to registry.getUser(host).name), retargets.map { it.fromUser.name to it.toUser.name })
    assertEquals(RdUserId(host.value), bob.model.follow.value)

    // Ending ann's lifetime removes her user entry and her followers entry and drops her from
    // bob's users. Bob keeps following the host, because the retarget already pointed him there.
    ann.lifetime.terminate()
    assertFalse(registry.users.containsKey(ann.id))
    assertNull(registry.followers[ann.id])
    assertFalse(RdUserId("ann") in bob.model.users)
    assertTrue(registry.isFollowing(bob.id, host))
  }
}
