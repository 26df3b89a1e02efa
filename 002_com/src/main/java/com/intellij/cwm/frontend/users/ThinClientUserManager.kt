/*
 * Keeps the thin client's view of session users in step with a shared reactive UserModel and turns
 * local user actions into changes on that model. bindWithModel must run before any override that
 * reads model, because model is a lateinit field assigned there. It subscribes, for the service
 * lifetime, to users, followers, follow state, follow and stop-follow requests and retarget
 * events, then enables the session on the application's event queue. Outgoing requests are fired
 * inside UserRequestFollowingCookie.using, and the incoming request handlers return early when
 * UserRequestFollowingCookie.isLocalChange is true. A companion holds a lazily filled string table
 * used for log and error text, plus a static branchFlags array whose presence changes
 * cwmActionsAllowed and jumpTo.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
  companion object {
    /**
     * Seven values cycled by character position in readEncodedStrings and combined with each
     * literal's own key.
     */
    private val KEY_MASKS = intArrayOf(103, 118, 47, 33, 82, 108, 35)

    /**
     * A 256-entry lookup indexed by the low byte of an entry's first char; decodeString subtracts
     * the value it finds from both running keys.
     */
    private val SUBSTITUTION = intArrayOf(
      244, 80, 135, 179, 27, 208, 156, 37, 118, 214, 20, 152, 129, 107, 46, 26,
      15, 71, 114, 22, 13, 218, 147, 42, 65, 36, 49, 255, 11, 180, 176, 110,
      86, 123, 141, 12, 235, 67, 77, 234, 198, 254, 81, 153, 31, 25, 242, 89,
      211, 74, 165, 150, 225, 128, 59, 188, 44, 178, 1, 120, 9, 50, 53, 240,
      111, 130, 181, 220, 122, 100, 34, 73, 203, 108, 241, 169, 231, 200, 245, 93,
      133, 143, 18, 170, 43, 127, 47, 33, 191, 103, 199, 139, 232, 102, 236, 196,
      78, 149, 131, 125, 28, 14, 206, 32, 227, 151, 217, 216, 223, 190, 185, 68,
      251, 57, 90, 187, 121, 163, 8, 230, 239, 144, 154, 62, 61, 189, 201, 91,
      182, 162, 29, 106, 136, 52, 160, 155, 148, 55, 76, 207, 132, 158, 48, 210,
      10, 193, 87, 173, 226, 209, 6, 56, 41, 250, 64, 113, 171, 172, 104, 109,
      174, 212, 238, 45, 252, 97, 197, 75, 146, 7, 168, 126, 85, 229, 72, 69,
      204, 192, 166, 38, 63, 105, 145, 142, 221, 16, 60, 117, 215, 253, 249, 101,
      19, 112, 233, 183, 202, 246, 115, 161, 247, 5, 186, 195, 21, 116, 92, 54,
      243, 194, 219, 4, 23, 177, 184, 95, 138, 205, 96, 3, 140, 70, 222, 98,
      164, 167, 84, 88, 228, 159, 79, 224, 124, 66, 175, 82, 51, 83, 99, 2,
      237, 157, 137, 35, 248, 119, 24, 94, 40, 39, 0, 134, 58, 17, 213, 30,
    )

    /**
     * Null until startFollowing sees getBranchState() return null; once it is non-null,
     * cwmActionsAllowed flips and jumpTo returns without firing.
     */
    @JvmStatic
    var branchFlags: Array<CodeWithMeFrontendBundle?>? = null

    /**
     * Filled once when the companion initializes; decodeString reads raw entries from it by slot.
     */
    private val encodedStrings: Array<String?> = readEncodedStrings()
    /**
     * Cache of decoded entries, the same size as the raw table; a slot stays null until it is
     * first requested.
     */
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Each packed literal holds chunks, every chunk followed by the length of the next one as a char
    private fun readEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      // Each triple gives a packed literal, the length of its first chunk and the literal's key;
      // entries from both literals land in one array in order through count.
      for ((packed, firstLength, key) in listOf(Triple("", 7, 72), Triple("", 8, 115))) {
        var length = firstLength
        var pos = -1
        while (true) {
          // pos starts at -1 and is bumped before each read, so it steps past the length char that
          // ended the previous chunk and lands on 0 for the first chunk.
          pos++
          val chars = packed.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            // The mask index is the position inside the chunk, so the seven-value cycle restarts
            // at the start of every chunk.
            chars[j] = (chars[j].code xor (key xor KEY_MASKS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= packed.length) break
          length = packed[pos].code
        }
      }
      return strings
    }

    // Decodes one entry of the packed string table and caches the result
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot depends only on index and seed, so a repeated call with the same pair returns the
      // cached string; callers pass seed as a Long cut down with toInt().
      val slot = (index xor seed xor 0x7c69) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = key xor seed
        // Even positions start from the low byte of key xor seed and odd positions from its second
        // byte, each reduced by the looked-up shift and wrapped into 0..255; for example, a low
        // byte of 10 with a shift of 20 gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After a char is decoded, its key is rotated right by 3 within 8 bits and mixed with
            // the decoded char, so every char's key depends on the earlier chars of the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * With branchFlags null the result equals isController(); once it is set it is the negation,
   * e.g. a controller gives false xor true = true, then true xor true = false.
   */
  override val cwmActionsAllowed: Boolean
    get() = run {
      // inverted once the branch flags are set
      return@run (branchFlags != null) xor FrontendProcessInfo.isController()
    }

  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Ties each connectable user's connected property to the model's per-user property for as long
    // as that entry lives; users with no properties in the model are left alone.
    connectableUsers.view(serviceLifetime) { connectableUserLt: Lifetime, _: Int, connectableUser ->
      model.userProperties[connectableUser.user.userId]?.let {
        it.connected.flowInto(connectableUserLt, connectableUser.connected)
      }
    }

    // Every user in the model is registered in sanitized form under that entry's lifetime rather
    // than in the form the model holds.
    model.users.view(serviceLifetime) { lt: Lifetime, _, rdUser ->
      val sanitizedUser = sanitizeUser(rdUser)
      registerUser(lt, sanitizedUser)
    }

    model.followers.view(serviceLifetime) { lt: Lifetime, _: Int, id: RdUserId ->
      val seed = 21117971100770L
      // A follower id missing from users throws through error() instead of adding a null entry.
      val follower = model.users[id] ?: error(decodeString(-383121404, -383092373, seed.toInt()) + id + decodeString(-383121381, 383110205, seed.toInt()))
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(-383121382, 383104518, seed.toInt()) + follower.userId.clientIdValue + decodeString(-383121383, 383114676, seed.toInt()) + follower.name)
      }
      // addUnique under the entry lifetime keeps the follower listed only while its id stays in
      // followers.
      followersList.addUnique(lt, follower)
    }

    // A null lead id clears leadProperty; otherwise the lead is looked up in users, which yields
    // null when the id is unknown.
    model.follow.advise(serviceLifetime) { newLeadId ->
      val seed = 68845076590558L
      val lead = leadProperty
      if (newLeadId == null) {
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(1045812132, -1045794281, seed.toInt()))
        }
        lead.value = null
      }
      else {
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(1045812131, -1045799697, seed.toInt()) + newLeadId)
        }
        lead.value = model.users[newLeadId]
      }
    }

    model.followingRequest.advise(serviceLifetime) { followingRequest ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val seed = 87774873886667L
      val leaderId = followingRequest.userId
      val leader = model.users[followingRequest.userId]
                   ?: error(decodeString(-1372724300, 1372729180, seed.toInt()) + leaderId + decodeString(-1372724299, 1372743343, seed.toInt()))
      if (logger.isDebugEnabled) {
        logger.debug(decodeString(-1372724294, -1372746293, seed.toInt()) + leader.userId.clientIdValue + decodeString(-1372724293, 1372721971, seed.toInt()) + leader.name)
      }
      // Following starts only from the notification's callback, passing the leader that was
      // resolved above.
      UserNotifications.askForFollowOtherUser(project, leader, followingRequest.force) { startFollowing(leader) }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { leaderId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val seed = 80780189342500L
      // A stop request aimed at anyone other than the local user throws; a valid one acts only
      // while something is being followed.
      if (me.value?.userId != leaderId) {
        error(decodeString(444458838, -444441067, seed.toInt()))
      }
      if (lead.value != null) {
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(444458833, 444434760, seed.toInt()))
        }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    model.followingRetarget.advise(serviceLifetime) { followingRetarget ->
      UserNotifications.showFollowingRetargetNotification(
        project = project,
        oldLeader = followingRetarget.fromUser,
        newLeader = followingRetarget.toUser,
      )
    }

    // Deferred to the application queue, so the session is enabled only after all the
    // subscriptions above are in place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    // Builds a new model instead of altering the incoming one, keeping the id and colour bucket
    // and dropping each name character the regex matches.
    return RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    val seed = 102042235532301L
    val flags = branchFlags
    if (flags == null && logger.isDebugEnabled) {
      logger.debug(decodeString(-1892480927, -1892461468, seed.toInt()) + user.userId)
    }
    // With flags set, the call does nothing; logging and firing jumpTo both happen only when flags
    // are null.
    if (flags != null) return
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // The id is found by value equality; no match or several matches give null, which sets follow
    // to null just as stopFollowing does.
    val userId = model.users.entries.singleOrNull { it.value == user }?.key
    model.follow.value = userId
    recentLead = Property(lead.value)
    // Within this file, branchFlags is assigned only here, to a three-slot array of nulls.
    if (CodeWithMeFrontendBundle.getBranchState() == null) {
      branchFlags = arrayOfNulls(3)
    }
  }

  override fun stopFollowing() {
    // lead is captured before follow is cleared, so recentLead holds the leader being stopped
    // rather than the cleared value.
    val stoppedLead = Property(lead.value)
    model.follow.value = null
    recentLead = stoppedLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // Firing inside the cookie lets the followingRequest handler in bindWithModel skip this
    // client's own request.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // Any null along this chain leaves sessionModel null, which leaves the kick action out.
    val sessionModel = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value

    // The separator and kick action are appended only for a non-host user while an unattended host
    // session model is present.
    return if (
      sessionModel != null
      && !user.isHost()
    ) {
      super.createUserActions(user) + listOf(
        Separator(),
        createKickAction(sessionModel, user),
      )
    }
    else {
      super.createUserActions(user)
    }
  }
}
