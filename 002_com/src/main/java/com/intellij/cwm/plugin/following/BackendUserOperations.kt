/*
 * Moves one client session's view to wherever another session is focused, and passes follow and
 * stop-follow requests to the followed user's manager. `jump` reads the target's current focus. A
 * tool-window focus is handed to `jumpTo`. Otherwise the target's selected editor file is reopened
 * for the follower. All log text is taken from a 31-slot string table that the object's
 * initializer fills once; `decryptString` decodes each slot on first use and caches it for later
 * calls.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHandler
import com.jetbrains.rdserver.ui.BackendUserFocusHost

/**
 * The only state is the two string tables and the two constant int arrays. Every public method
 * gets its sessions as arguments.
 */
object BackendUserOperations {

  // Per-position masks used when unpacking the encoded string table
  private val CHUNK_MASKS = intArrayOf(114, 120, 55, 71, 94, 81, 80)

  // Seed substitution table used when decoding a single string
  private val KEY_TABLE = intArrayOf(
    108, 49, 91, 165, 155, 202, 206, 47, 35, 211,
    246, 135, 179, 210, 104, 182, 28, 70, 67, 93,
    106, 81, 23, 189, 111, 178, 18, 13, 113, 58,
    215, 172, 234, 161, 249, 192, 245, 121, 53, 144,
    25, 84, 82, 65, 231, 126, 248, 149, 213, 120,
    184, 153, 166, 163, 31, 203, 72, 51, 195, 162,
    157, 101, 193, 122, 2, 241, 250, 199, 105, 181,
    254, 214, 102, 10, 247, 41, 138, 158, 130, 3,
    156, 69, 227, 177, 197, 223, 168, 244, 88, 37,
    54, 94, 109, 74, 219, 96, 124, 150, 4, 27,
    57, 46, 62, 66, 29, 187, 212, 151, 38, 237,
    78, 123, 77, 238, 11, 71, 85, 235, 229, 42,
    129, 76, 59, 17, 125, 224, 7, 190, 136, 48,
    115, 118, 33, 79, 132, 145, 87, 191, 0, 160,
    45, 61, 139, 186, 95, 98, 92, 255, 75, 12,
    253, 127, 90, 86, 243, 80, 64, 232, 242, 26,
    97, 240, 201, 180, 209, 194, 34, 55, 89, 24,
    60, 175, 185, 239, 39, 148, 134, 218, 169, 5,
    63, 100, 236, 221, 36, 114, 19, 220, 8, 251,
    56, 208, 43, 205, 146, 128, 15, 142, 207, 188,
    68, 228, 52, 117, 222, 154, 140, 112, 99, 198,
    252, 1, 174, 159, 103, 21, 204, 225, 164, 226,
    183, 196, 73, 233, 44, 176, 137, 131, 16, 40,
    133, 14, 22, 30, 116, 200, 167, 107, 230, 147,
    217, 143, 50, 6, 83, 20, 152, 141, 170, 9,
    171, 119, 32, 110, 173, 216
  )

  /**
   * Filled only by the init block and read by `decryptString` at the index it computes from its
   * arguments.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Cache parallel to `encryptedStrings`. A slot stays null until `decryptString` first decodes
   * that index.
   */
  private val decryptedStrings: Array<String?>

  init {
    val strings = arrayOfNulls<String>(31)
    val count = unpackStrings("", 3, 57, strings, 0)
    // The second block starts writing at the count returned by the first, so its entries follow
    // the first block's entries in the same array.
    unpackStrings("", 8, 112, strings, count)
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(31)
  }

  fun jump(who: ClientProjectSession, toWhom: ClientProjectSession) {
    val stringKey = 2694570094501L
    val project = who.project
    thisLogger().debug("$who" + decryptString(1625610163, -1625607328, stringKey.toInt()) + toWhom)
    // The kind of focus the target currently has decides the branch: a tool-window location goes
    // to `jumpTo`, anything else falls through to editor following.
    val focus = BackendUserFocusHost.getCurrentFocus(toWhom)
    val toolWindowFocus = focus as? RdToolWindowFocusLocation
    if (toolWindowFocus == null) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      // Reading `selectedEditor` inside `toWhom`'s client id makes the manager report that user's
      // editor rather than the one for the current client.
      val editor = ClientId.withClientId(toWhom.clientId) { fileEditorManager.selectedEditor }
      // When the target has no selected editor, or that editor has no file, nothing is opened and
      // the call only logs at debug level.
      if (editor == null) {
        thisLogger().debug("$who" + decryptString(1625610168, -1625617465, stringKey.toInt()))
        return
      }
      val file = editor.file
      if (file == null) {
        thisLogger().debug("$who" + decryptString(1625610169, -1625595990, stringKey.toInt()))
        return
      }
      // `computeSafeIfAny` returns the first non-null navigatable supplied by a registered handler
      // for this editor. If there is none, an `OpenFileDescriptor` that names only the file is
      // used.
      val navigatable: FileEditorNavigatable = BackendFileEditorHandler.EP_NAME.computeSafeIfAny {
        it.createFollowNavigatable(project, editor)
      } ?: OpenFileDescriptor(project, file)
      thisLogger().info(decryptString(1625610170, 1625600763, stringKey.toInt()) + who +
                        decryptString(1625610171, 1625619168, stringKey.toInt()) + toWhom +
                        decryptString(1625610172, -1625603807, stringKey.toInt()) + file)
      // Runs under the follower's client id, with focus requested, so the editor opens in `who`'s
      // view and not the target's.
      ClientId.withClientId(who.clientId) { fileEditorManager.openFileEditor(navigatable, true) }
      return
    }
    jumpTo(who, toolWindowFocus)
    thisLogger().debug("$who" + decryptString(1625610165, -1625616624, stringKey.toInt()))
  }

  fun jumpTo(session: ClientProjectSession, userFocus: RdToolWindowFocusLocation) {
    val stringKey = 110731913870962L
    thisLogger().debug("$session" + decryptString(-932952459, -932952872, stringKey.toInt()) +
                       (userFocus.contentTabName ?: decryptString(-932952458, -932945026, stringKey.toInt())) +
                       decryptString(-932952460, 932965326, stringKey.toInt()) + userFocus.path.joinToString())
    // A local session highlights the focus through the project's `UserFocusManager`; a remote one
    // delegates to that session's focus host.
    if (session.isLocal) {
      UserFocusManager.getInstance(session.project).highlightFocus(userFocus)
    } else {
      BackendUserFocusHost.getInstance(session).jumpTo(userFocus)
    }
  }

  fun requestFollowing(who: ClientProjectSession, whom: ClientProjectSession, force: Boolean) {
    val stringKey = 125961778308923L
    thisLogger().info("$who" + decryptString(-1022533832, 1022547737, stringKey.toInt()) + whom.clientId +
                      decryptString(-1022533831, -1022529270, stringKey.toInt()) + whom.name +
                      decryptString(-1022533834, 1022533109, stringKey.toInt()))
    // The request goes to the manager of the session being followed, with the follower and the
    // `force` flag passed through unchanged.
    ClientFollowMeManager.getInstance(whom).requestFollowing(who, force)
  }

  fun requestStopFollowing(who: ClientProjectSession, whom: ClientProjectSession) {
    val stringKey = 41979289308182L
    thisLogger().info("$who" + decryptString(278983705, 278982409, stringKey.toInt()) + whom.clientId +
                      decryptString(278983704, -278961208, stringKey.toInt()) + whom.name +
                      decryptString(278983711, 278967654, stringKey.toInt()))
    // The followed user's session is looked up by client id within the follower's project, and the
    // stop request goes to that session's manager.
    val ownerSession = ClientSessionsUtil.session(who.project, whom.clientId)
    ClientFollowMeManager.getInstance(ownerSession).requestStopFollowing()
  }

  // Splits a packed block into length-prefixed chunks and unmasks each one into the table
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // The first chunk's length comes from the caller. Each later chunk's length is the code of the
    // single character just before it. With `firstLength` 3, chunk one covers 0..2, position 3
    // holds the next length, and that chunk starts at 4. The return value is the next free slot in
    // `target`.
    var count = start
    var position = 0
    var chunkLength = firstLength
    while (true) {
      val chars = packed.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        // Each character is XORed with `key` combined with the mask at `index % 7`, so masks
        // repeat every seven characters.
        chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      target[count++] = String(chars).intern()
      position += chunkLength
      if (position >= packed.length) {
        return count
      }
      chunkLength = packed[position].code
      position++
    }
  }

  // Decodes a table entry on first use and caches the result
  private fun decryptString(selector: Int, seed: Int, key: Int): String {
    // The selector, key and constant are combined and cut to 16 bits to give the table slot.
    val index = (selector xor key xor 0x7815) and 0xffff
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the entry's first character picks the value subtracted from both starting
      // keys.
      val tableValue = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Each starting key is one byte of `seed xor key` minus the table value, wrapped into
      // 0..255. For example, 10 − 20 = −10 becomes 246.
      var evenKey = (mixed and 0xff) - tableValue
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - tableValue
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Even and odd positions use separate keys. After each character its key is rotated
          // right by 3 within 8 bits and XORed with the decoded character, so every output depends
          // on earlier ones of the same parity.
          evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[position].code) and 0xff
        }
      }
      // Caching the interned result means later calls with the same index skip decoding.
      decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
  }

}
