/*
 * Checks FollowMeConnectedListener, an observer of a list of ConnectableUser entries that copies a
 * connected Property into the entry of one given user. It does so only while that user's lifetime
 * lasts.
 */
package com.intellij.cwm.plugin.users

import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FollowMeConnectedListenerTest {
  @Test
  fun `the registry's connected state reaches that user's entry only, while the user lasts`() {
    val ann = RdUserModel(RdUserId("ann"), "Ann", 0)
    val connected = Property(true)
    val userLifetime = LifetimeDefinition()
    val list = ViewableList<ConnectableUser>()
    // The listener is advised before any entry is added, so it sees each add; it is tied to
    // userLifetime.
    list.advise(userLifetime, FollowMeConnectedListener(ann, connected, userLifetime))
    val annEntry = ConnectableUser(ann, Property(false))
    val bobEntry = ConnectableUser(RdUserModel(RdUserId("bob"), "Bob", 1), Property(false))
    // Bob's entry goes in first as a non-matching entry, to show that only ann's entry is touched.
    list.add(bobEntry)
    list.add(annEntry)
    // Ann's entry was created with false and takes the current connected value, true, as soon as
    // it is added.
    assertTrue(annEntry.connected.value)
    assertFalse(bobEntry.connected.value)

    connected.value = false
    assertFalse(annEntry.connected.value)
    // After the lifetime ends, later changes to connected no longer reach ann's entry, which stays
    // false.
    userLifetime.terminate()
    connected.value = true
    assertFalse(annEntry.connected.value)
  }
}
