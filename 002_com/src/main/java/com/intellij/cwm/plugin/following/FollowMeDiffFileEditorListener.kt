/*
 * Watches editor tab selection and, when a diff view becomes selected, reopens that diff for
 * whoever follows the selecting client. Each remote session is checked in turn. If another client
 * follows the selecting client, the diff opens under that session's client id. If the selecting
 * client is the session's own client and the host follows it, the diff opens locally. withClientId
 * wraps each step with a temporary client id and restores the previous one afterwards. Trace
 * messages are assembled from a string table in the companion object, which is unpacked once at
 * class initialization and decoded lazily on first use.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.concurrency.client.ClientIdPropagation
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.diffViewer.diffViewersModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.intellij.platform.vcs.backend.split.diff.createDiffNavigatable

class FollowMeDiffFileEditorListener(private val project: Project) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    // Any selection that is not a diff file, including a cleared selection, ends the handler here.
    val newFile = event.newFile as? DiffVirtualFile ?: return
    val editor = event.newEditor!!
    // Identifies the client whose editor host owns the newly selected editor; it is compared with
    // each session's client below.
    val clientId = BackendFileEditorHost.getClientId(editor)

    // runCatching sits inside each session's action, so a failure for one session is logged and
    // the loop moves on to the next session.
    project.service<ClientSessionsManager>().getSessions(ClientKind.REMOTE).forEach { session ->
      session.clientId.withClientId(::invalidClientIdMessage) { clientIdServiceAvailable ->
        val logger = Logger.getInstance(ClientSessionsManager::class.java)
        runCatching {
          // touch the session's diff viewers model before opening anything
          session.protocolModel.diffViewersModel
          val sessionClientId = session.clientId
          // A different client made the selection, so the question is whether this session's
          // client is following that client.
          if (clientId != sessionClientId) {
            if (FollowMeManager.getInstance(project).isFollowing(sessionClientId, clientId)) {
              openDiff(newFile, editor, sessionClientId,
                       if (clientIdServiceAvailable) ::invalidClientIdMessage else ::invalidSessionClientIdMessage)
            }
          }
          else { // the host follows this session's client
            // This session's own client made the selection, so only the host can be following it.
            if (FollowMeManager.getInstance(project).isHostFollowingClient(sessionClientId)) {
              // Opening under the local id puts the diff in the host's own editors rather than a
              // remote client's.
              openDiff(newFile, editor, ClientId.localId, ::invalidClientIdMessage)
            }
          }
        }.getOrLogException(logger)
      }
    }
  }

  // Runs the action with the given client id propagated; without a client id service the action runs as is.
  private fun ClientId.withClientId(invalidIdMessage: (ClientId) -> String,
                                    action: (clientIdServiceAvailable: Boolean) -> Unit) {
    val clientIdService = ClientId.getCachedService()
    if (clientIdService == null) {
      action(false)
      return
    }
    // An invalid id propagates as null, a fake local id is replaced by the real local id's value,
    // and any other id propagates its own value.
    val clientIdString = when {
      !clientIdService.isValid(this) -> {
        val logger = ClientId.getClientIdLogger()
        // The message builder runs only when trace is enabled, so the Throwable in it is created
        // only for that case.
        if (logger.isTraceEnabled) {
          logger.trace(invalidIdMessage(this))
        }
        null
      }
      ClientId.isFakeLocalId(this) -> ClientId.localId.value
      else -> value
    }
    // Saving and restoring in finally lets the call inside openDiff nest within the outer call
    // from selectionChanged, and the outer id comes back even if the action throws.
    val old = ClientIdPropagation.getCurrentClientIdString()
    try {
      ClientIdPropagation.setCurrentClientIdString(clientIdString)
      action(true)
    }
    finally {
      ClientIdPropagation.setCurrentClientIdString(old)
    }
  }

  private fun openDiff(newFile: DiffVirtualFile, editor: FileEditor, openAsClientId: ClientId, invalidIdMessage: (ClientId) -> String) {
    val navigatable =
      createDiffNavigatable(project, newFile, editor) ?: OpenFileDescriptor(project, newFile) as FileEditorNavigatable
    openAsClientId.withClientId(invalidIdMessage) {
      // Passing true asks the editor manager to focus the opened editor.
      FileEditorManager.getInstance(project).openFileEditor(navigatable, true)
    }
  }

  private fun invalidClientIdMessage(clientId: ClientId): String =
    decodeString(-1118420310 - 1311, 1118420310 - 11253, 33488978440885L.toInt()) + clientId +
    decodeString(-1118420310 - 1312, -1118420310 - -5698, 33488978440885L.toInt()) + Throwable().fillInStackTrace()

  private fun invalidSessionClientIdMessage(clientId: ClientId): String =
    decodeString(-1118420310 - 1313, 1118420310 + 1369, 33488978440885L.toInt()) + clientId +
    decodeString(-1118420310 - 1314, 1118420310 + 11703, 33488978440885L.toInt()) + Throwable().fillInStackTrace()

  private companion object {
    // per-position keys used when unpacking the packed string table
    private val UNPACK_KEYS = intArrayOf(21, 16, 80, 53, 74, 57, 59)

    // keys chosen by the first character of an entry when decoding it
    private val DECODE_KEYS = intArrayOf(
      151, 18, 216, 4, 185, 27, 156, 184, 194, 239,
      255, 14, 71, 227, 123, 69, 201, 40, 19, 41,
      118, 139, 254, 224, 59, 137, 157, 31, 46, 192,
      83, 9, 155, 113, 245, 160, 150, 226, 37, 112,
      240, 179, 204, 225, 60, 159, 79, 121, 145, 3,
      205, 188, 54, 72, 67, 109, 7, 182, 152, 132,
      50, 28, 154, 51, 176, 158, 129, 215, 78, 161,
      197, 162, 90, 242, 98, 13, 125, 174, 107, 163,
      75, 149, 116, 173, 250, 212, 221, 96, 91, 229,
      119, 202, 39, 84, 104, 30, 106, 103, 76, 105,
      117, 165, 191, 214, 102, 92, 1, 70, 167, 177,
      85, 15, 52, 62, 198, 58, 101, 181, 236, 11,
      230, 183, 168, 234, 33, 133, 111, 48, 164, 200,
      16, 73, 55, 12, 93, 180, 134, 246, 210, 243,
      21, 213, 44, 108, 142, 166, 136, 233, 10, 8,
      23, 42, 74, 241, 88, 25, 186, 153, 2, 5,
      100, 89, 169, 247, 38, 244, 251, 97, 131, 110,
      126, 82, 207, 122, 218, 144, 86, 222, 6, 63,
      237, 68, 130, 253, 146, 199, 220, 208, 223, 34,
      61, 36, 66, 193, 32, 49, 175, 147, 171, 115,
      140, 189, 35, 235, 47, 203, 249, 135, 138, 99,
      143, 228, 65, 127, 231, 120, 141, 232, 64, 206,
      57, 26, 172, 124, 22, 114, 178, 187, 87, 248,
      45, 24, 56, 219, 170, 238, 53, 211, 17, 43,
      196, 77, 190, 95, 128, 195, 29, 80, 20, 252,
      81, 217, 94, 209, 0, 148
    )

    // Both arrays have nine slots. init fills the encoded slots, and decodeString fills a decoded
    // slot the first time that slot is asked for.
    private val encodedStrings = arrayOfNulls<String>(9)
    private val decodedStrings = arrayOfNulls<String>(9)

    init {
      val count = unpackStrings("", 7, 108, 0)
      // This call starts at the count returned by the first call, so its entries follow on in the
      // next free slots.
      unpackStrings("", 23, 54, count)
    }

    // Splits a packed literal into length-prefixed entries and unmasks each one.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        // The first entry's length comes from the caller, and each later length is the code of the
        // character just after the previous entry. For example, with length 7 at position 0 the
        // entry covers characters 0 to 6, character 7 gives the next length, and that entry starts
        // at 8.
        val chars = packed.substring(position, position + length).toCharArray()
        var i = 0
        // The do-while runs its body before checking, so every entry is taken to have at least one
        // character.
        do {
          // The mask combines the call's key with a per-position key that repeats every seven
          // characters.
          chars[i] = (chars[i].code xor (key xor UNPACK_KEYS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        encodedStrings[count++] = String(chars).intern()
        position += length
        // Returns the next free slot index once the whole literal has been consumed.
        if (position >= packed.length) {
          return count
        }
        length = packed[position].code
        position++
      }
    }

    // Decodes a table entry on first use and caches it.
    fun decodeString(selector: Int, key: Int, mask: Int): String {
      // Only the low 16 bits are kept, and the result is used directly as a slot index.
      val index = (selector xor mask xor 0xffffcf38.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The seed is looked up from the low byte of the entry's first encoded character.
        val seed = DECODE_KEYS[chars[0].code and 0xff]
        val mixed = key xor mask
        // The two keys come from the low byte and the second byte of key xor mask, each minus the
        // seed and wrapped into 0 to 255. For example, a byte of 10 with seed 30 gives 236.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Even and odd positions use separate keys. After each character, the key is rotated
            // right by three within one byte and xored with the decoded character, so 0x01 first
            // becomes 0x20.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
