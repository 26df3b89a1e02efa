/*
 * Runs a tooltip action that the frontend chose for an inline completion session.
 * invokeTooltipAction finds the editor and the live session, gets the provider's actions, picks
 * the one matching both index and name, and performs it inside a progress indicator. The event's
 * place text comes from decryptString, which reads encryptedStrings (filled once at load) and
 * caches results in decryptedStrings.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.getActionsOrEmpty
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.progress.coroutineToIndicator

// Per-position masks used when unpacking the encrypted string table
private val CHUNK_MASKS = intArrayOf(25, 3, 71, 108, 33, 38, 13)

// Substitution table selected by the first character of an encrypted string
private val SHIFT_TABLE = intArrayOf(
  108, 144, 116, 35, 194, 56, 211, 201, 157, 199,
  212, 124, 25, 55, 33, 47, 229, 22, 139, 7,
  232, 230, 198, 252, 37, 163, 19, 109, 246, 181,
  31, 238, 79, 67, 9, 225, 112, 43, 216, 41,
  224, 0, 49, 142, 20, 152, 137, 53, 90, 249,
  119, 235, 74, 133, 131, 160, 40, 153, 200, 103,
  13, 169, 101, 18, 122, 239, 80, 147, 192, 110,
  185, 23, 206, 34, 219, 57, 69, 242, 17, 197,
  188, 154, 106, 107, 156, 75, 3, 136, 16, 191,
  255, 68, 171, 237, 168, 4, 120, 210, 209, 176,
  81, 183, 111, 85, 172, 1, 250, 27, 184, 60,
  214, 223, 208, 178, 251, 28, 241, 196, 65, 12,
  58, 222, 162, 128, 190, 123, 134, 73, 170, 149,
  195, 64, 204, 50, 177, 5, 138, 84, 217, 166,
  6, 151, 83, 215, 141, 114, 71, 32, 96, 129,
  26, 66, 227, 99, 11, 179, 173, 234, 52, 189,
  102, 161, 213, 118, 207, 226, 105, 148, 221, 24,
  88, 220, 187, 21, 165, 132, 63, 218, 150, 240,
  29, 95, 77, 93, 100, 97, 98, 175, 14, 45,
  10, 39, 140, 202, 236, 193, 231, 15, 62, 94,
  174, 92, 87, 89, 51, 117, 182, 54, 91, 115,
  72, 248, 46, 126, 125, 244, 155, 38, 164, 42,
  167, 44, 203, 180, 127, 205, 104, 245, 253, 143,
  233, 78, 186, 86, 146, 228, 76, 243, 2, 82,
  135, 254, 8, 159, 247, 30, 121, 48, 130, 61,
  36, 59, 158, 145, 113, 70
)

private val encryptedStrings: Array<String?> = unpackStringTable()
/**
 * Cache indexed like encryptedStrings; a slot stays null until decryptString first asks for it.
 */
private val decryptedStrings = arrayOfNulls<String>(4)

private fun unpackStringTable(): Array<String?> {
  val table = arrayOfNulls<String>(4)
  // The first call returns the next free slot, so the second call continues filling from there.
  val next = unpackChunks("", 15, 108, table, 0)
  unpackChunks("", 11, 59, table, next)
  return table
}

// Each chunk is followed by a character holding the length of the next chunk
private fun unpackChunks(source: String, firstLength: Int, key: Int, target: Array<String?>, startIndex: Int): Int {
  var index = startIndex
  var length = firstLength
  var position = -1
  while (true) {
    position++
    val chars = source.substring(position, position + length).toCharArray()
    for (j in chars.indices) {
      // The mask cycles every seven characters, so position 9 uses CHUNK_MASKS[2].
      chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
    }
    target[index++] = String(chars).intern()
    position += length
    // position now points at the character holding the next chunk's length; reaching the end of
    // source ends the scan.
    if (position >= source.length) return index
    length = source[position].code
  }
}

private fun decryptString(selector: Int, keyPart: Int, salt: Int): String {
  // Only the low 16 bits of the XOR pick the slot, so selector and salt must combine to an index
  // below the table size of 4.
  val index = (selector xor salt xor 0xffffaea0.toInt()) and 0xffff
  if (decryptedStrings[index] == null) {
    val chars = encryptedStrings[index]!!.toCharArray()
    val shift = SHIFT_TABLE[chars[0].code and 0xff]
    val mixed = keyPart xor salt
    // Even and odd positions start from separate keys. These are the low byte and the second byte
    // of keyPart XOR salt, each minus the SHIFT_TABLE entry picked by the first character and
    // wrapped into 0..255. For example, a byte of 10 with a shift of 200 gives -190, which becomes
    // 66.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // The key rotates right three bits within a byte, then XORs with the decoded character, so
        // each output depends on all earlier characters at the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    decryptedStrings[index] = String(chars).intern()
  }
  return decryptedStrings[index]!!
}

@Suppress("EditorIdAsParam")
internal suspend fun BackendInlineCompletionRemoteApiImpl.invokeTooltipAction(
  editorId: EditorId,
  sessionId: InlineCompletionSessionId,
  action: InlineCompletionTooltipAction
) {
  val editor = editorId.findEditorOrNullLogging() ?: return
  val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return
  val providerPresentation = session.provider.providerPresentation
  val project = session.request.file.project
  val actions = providerPresentation.getActionsOrEmpty(project)
  val inlineAction = actions.getOrNull(action.index) ?: return
  // The action runs only if the entry at that index still has the name the frontend sent;
  // otherwise the call returns silently.
  if (inlineAction.templateText != action.name) return
  // coroutineToIndicator runs the blocking actionPerformed under a progress indicator tied to this
  // coroutine.
  coroutineToIndicator {
    // The event carries the session's data context and the POPUP UI kind.
    inlineAction.actionPerformed(
      AnActionEvent.createEvent(inlineAction, session.constructDataContextForAction(), null,
                                decryptString(-900109018, -900104651, 900121476), ActionUiKind.POPUP, null)
    )
  }
}
