/*
 * Tracks the session's users for one project and exposes read-only reactive views of them: the
 * local user, the other users, their connectivity, followers and lead. Subclasses feed users in
 * through registerUser and own the follow and lead state through the protected properties. The
 * init block keeps the derived views in step with the user list. The companion object rebuilds the
 * logger and action-name strings at run time from a packed table.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createFullSyncAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.cwm.plugin.common.toolbar.createStopFollowingAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

/**
 * Allows to observe session users, their follow relation is observed by the local user,
 * as well as their connectivity.
 */
abstract class UserManager(val project: Project) : LifetimedService() {
  /**
   * Holds only users other than the local one, because registerUser sends the local user to
   * meProperty instead.
   */
  private val usersList = ViewableList<RdUserModel>()

  /**
   * Never written directly; the flowInto in init mirrors each add and removal in usersList into
   * it.
   */
  private val myConnectableUsersList = ViewableList<ConnectableUser>()

  /**
   * Set only by registerUser, and only when the user reports isMe.
   */
  private val meProperty = Property<RdUserModel?>(null)

  /**
   * Mutable by subclasses; isFullSyncWith reads it through followers.
   */
  protected val followersList = ViewableList<RdUserModel>()

  protected val leadProperty: Property<RdUserModel?> = Property(null)

  /**
   * Indicates if the CWM session is actually enabled by some user.
   */
  protected val sessionEnabledProperty: Property<Boolean> = Property(false)

  /**
   * Recomputed from usersList on every change, so it is never set by hand.
   */
  private val hasGuestsProperty = Property(false)

  /**
   * Represents the list of other registered users excluding me.
   */
  val users: IViewableList<RdUserModel> = usersList

  /**
   * Represents the list of connectable other users excluding me.
   */
  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList

  /**
   * Represents a session user.
   */
  val me: IPropertyView<RdUserModel?> = meProperty

  /**
   * Represents the list of current followers of the local user.
   */
  val followers: IViewableList<RdUserModel> = followersList

  /**
   * Represents other user this local user follows
   */
  val lead: IPropertyView<RdUserModel?> = leadProperty

  /**
   * Indicates the leader recently owning local user.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)

  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

  /**
   * Indicates whether guests are present in the session.
   */
  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  /**
   * Open so a subclass can turn the session actions off; the base class never reads it.
   */
  open val cwmActionsAllowed: Boolean = true

  /**
   * Each usersList event rescans the whole list for a user that is neither owner nor me, so
   * removals can turn hasGuests back to false. flowInto wraps each user with a fresh connected
   * flag set to true.
   */
  init {
    usersList.advise(serviceLifetime) {
      hasGuestsProperty.value = usersList.any { !it.isOwner() && !it.isMe() }
    }

    // Every user added to usersList starts out as connected
    usersList.flowInto(serviceLifetime, myConnectableUsersList) { user ->
      ConnectableUser(user, Property(true))
    }

    // Skipped in headless runs; otherwise the project's editor mark service is obtained once, on
    // the first usersList event.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      usersList.adviseOnce(serviceLifetime) {
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }
  }

  /**
   * Registration is tied to lifetime, so the user leaves me or users again when that lifetime
   * ends.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    if (user.isMe()) {
      logger.debug {
        decrypt(-1169144400 - 27551, 1169144400 + 20295, 65052743830328L.toInt()) + user.userId.clientIdValue +
        decrypt(-1169144400 - 27546, -1169144400 - 43995, 65052743830328L.toInt()) + user.name
      }
      // Returns here so the local user never reaches usersList and never counts toward hasGuests
      // or connectableUsers.
      meProperty.setValue(lifetime, user)
      return
    }

    logger.debug {
      decrypt(-1169144400 - 27545, -1169144400 - 26252, 65052743830328L.toInt()) + user.userId.clientIdValue +
      decrypt(-1169144400 - 27548, -1169144400 - 45857, 65052743830328L.toInt()) + user.name
    }
    // Adds the user for the span of lifetime, and through flowInto also to connectableUsers.
    usersList.addUnique(lifetime, user)
  }

  // get all connected, non-we users
  val connectedUsers: List<RdUserModel>
    get() = myConnectableUsersList.toList().filter { it.connected.value }.map { it.user }

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  /**
   * Under full sync the lead is first asked to stop following us. Only then is our own follow
   * dropped, so the pairing is undone on both sides.
   */
  fun stopFollowingOrSync() {
    // Reads the lead before stopFollowing runs, because that call may clear it.
    val leadUser = lead.value
    if (leadUser != null && isFullSyncWith(leadUser)) {
      requestStopFollowing(leadUser)
    }
    stopFollowing()
  }

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)

  abstract fun stopFollowing()

  /**
   * Drops our own follow first, so the forced requests cannot leave us both leading and following.
   */
  fun requestOtherToFollow() {
    stopFollowing()
    users.forEach {
      requestFollowing(it, force = true)
    }
  }

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun isFullSyncWith(user: RdUserModel): Boolean {
    // True only when the follow is mutual: the user is our lead and also one of our followers.
    return lead.value == user &&
           followers.contains(user)
  }

  /**
   * Open so subclasses can change the menu. The base list is jump-to, follow, stop following and
   * full sync, in that order.
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> {
    return listOf(
      createJumpToAction(this, user),
      createFollowAction(this, user),
      createStopFollowingAction(this, user),
      createFullSyncAction(this, user)
    )
  }


  /**
   *
   * @param users - users issuing cwm actions.
   */
  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    // Compares users by client id value, not by object identity, so a different model with the
    // same id still matches.
    if (recentLead.value == null) return false
    val recentClientId = recentLead.value?.userId?.clientIdValue
    return users.stream().anyMatch { it.userId.clientIdValue == recentClientId }
  }

  fun getCWMActionName(): String {
    // Picks one of two fixed decrypted names, depending on whether the local user is the host.
    // With no local user yet, it takes the non-host branch.
    return if (me.value?.isHost() == true) decrypt(-547217250 + 53479, 547217250 - 34305, 108426996555941L.toInt())
    else decrypt(-547217250 + 53478, 547217250 - 50364, 108426996555941L.toInt())
  }


  companion object {
    private val logger = Logger.getInstance(UserManager::class.java)

    // Masks used while unpacking the string table
    private val TABLE_MASKS = intArrayOf(55, 54, 98, 102, 81, 63, 119)

    /**
     * Built once, when the companion object is initialised, before any decrypt call can run.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()

    /**
     * Cache of decrypt results, indexed by the same slot numbers as encryptedStrings.
     */
    private val decryptedStrings = arrayOfNulls<String>(15)

    // Maps the first character of an encrypted string to its key shift
    private val KEY_SUBSTITUTION = intArrayOf(
      105, 174, 250, 238, 134, 58, 166, 78, 196, 22,
      37, 69, 76, 33, 99, 74, 218, 64, 108, 176,
      24, 245, 187, 109, 224, 180, 25, 168, 38, 253,
      107, 85, 208, 191, 89, 252, 59, 111, 150, 158,
      35, 40, 95, 126, 91, 160, 251, 173, 18, 167,
      145, 135, 41, 206, 110, 102, 17, 21, 120, 216,
      34, 39, 42, 77, 244, 183, 190, 226, 146, 27,
      71, 241, 73, 228, 62, 154, 79, 94, 116, 70,
      188, 128, 181, 151, 90, 4, 29, 140, 65, 106,
      152, 113, 229, 246, 209, 243, 12, 117, 156, 220,
      214, 155, 221, 114, 88, 63, 204, 130, 143, 13,
      57, 96, 236, 230, 147, 101, 48, 67, 171, 32,
      192, 219, 177, 162, 97, 47, 115, 232, 237, 184,
      175, 14, 92, 68, 124, 225, 100, 233, 170, 205,
      234, 255, 179, 136, 189, 118, 15, 159, 75, 87,
      82, 222, 10, 46, 54, 81, 49, 141, 207, 20,
      16, 211, 28, 248, 223, 235, 86, 240, 55, 84,
      36, 231, 1, 125, 80, 122, 164, 5, 61, 137,
      44, 139, 186, 202, 8, 121, 148, 201, 0, 131,
      112, 129, 6, 11, 132, 123, 200, 23, 193, 2,
      7, 51, 249, 45, 104, 30, 60, 194, 215, 227,
      195, 52, 31, 93, 56, 50, 119, 153, 149, 142,
      19, 199, 185, 83, 254, 127, 161, 197, 103, 239,
      169, 26, 66, 182, 133, 203, 210, 3, 247, 157,
      165, 172, 98, 53, 144, 138, 217, 163, 72, 198,
      43, 242, 213, 178, 212, 9
    )

    /**
     * Resolves the UserManager service registered for the given project.
     */
    fun getInstance(project: Project): UserManager = project.service<UserManager>()

    // Unpacks the string table, stored in two parts of length-prefixed chunks
    private fun unpackStrings(): Array<String?> {
      // Every chunk takes the next of the 15 slots, in order, across both parts.
      val table = arrayOfNulls<String>(15)
      var count = 0
      var data = ""
      // Only the first chunk of a part has a fixed length; after each chunk, the next character
      // gives the next chunk's length.
      var chunkLength = 7
      var key = 110
      var pos = -1
      var lastPart = false
      while (true) {
        // Steps past the length character (or the start marker, since pos begins at -1) to the
        // first character of the chunk.
        pos++
        table[count++] = unmask(data.substring(pos, pos + chunkLength), key)
        pos += chunkLength
        if (pos < data.length) {
          chunkLength = data[pos].code
          continue
        }
        // Ends after the second part, which is decoded with key 109 instead of 110 and starts with
        // a chunk length of 2.
        if (lastPart) return table
        data = ""
        chunkLength = 2
        pos = -1
        key = 109
        lastPart = true
      }
    }

    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (i in chars.indices) {
        // Each character is XORed with key and with a mask chosen by its position modulo 7. Both
        // sides of an XOR stay the same, so the step is its own inverse.
        chars[i] = (chars[i].code xor (key xor TABLE_MASKS[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    private fun decrypt(slotKey: Int, seed: Int, key: Int): String {
      // The three inputs are XORed with a constant and cut to 16 bits to pick the table slot.
      val slot = (slotKey xor key xor 0xffffd12a.toInt()) and 0xffff
      // Each slot is decoded at most once; later calls return the cached, interned string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the chunk's first character selects a shift from the substitution table.
        val shift = KEY_SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtraction wraps into 0..255. For example, a low byte of 10 with a shift of 20 gives
        // -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // The odd-position key comes from bits 8 to 15 of seed xor key, reduced by the same shift.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits, then mixes in the character just decoded.
            // Each position therefore depends on every earlier one of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning lets every caller of a slot share one String instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
