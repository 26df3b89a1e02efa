/*
 * Makes one client ("who") follow another client's ("whom") selected text editor in a shared
 * project. Three paths lead into syncFollower: construction, leader selection changes through
 * selectionChanged, and files opened synchronously through openedSyncListener. syncFollower opens
 * the same file for the follower and links the two editors with an EditorToEditorSynchronizer. The
 * synchronizedEditors map holds the shared state: one synchronizer per lead editor, dropped when
 * that synchronizer's lifetime ends. Events raised under the follower are checked by
 * followerBreaksFollowing, which may unregister the follower.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.isLocalFile
import com.jetbrains.rd.util.SwitchLogger
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.info
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.EditorToEditorSynchronizer

class EditorFollowMeSynchronizer(
  private val lifetime: Lifetime,
  private val who: ClientId,
  private val whom: ClientId,
  private val project: Project
) : FileEditorManagerListener {
  /**
   * Keyed by the leader's editor. An entry is added only after install and is removed by the
   * lifetime callback, so each lead editor has at most one live synchronizer.
   */
  private val synchronizedEditors: MutableMap<Editor, EditorToEditorSynchronizer> = HashMap<Editor, EditorToEditorSynchronizer>()
  /**
   * The logger name joins fixed texts from the companion table with both client ids.
   */
  private val logger: SwitchLogger = getLogger(decryptString(1729599720 + (-30501 and 0xFFFF), 1729599720 + (-16297 and 0xFFFF), 60797827388217L.toInt()) + who + decryptString(1729599720 + (-30502 and 0xFFFF), 1729599720 + (-7928 and 0xFFFF), 60797827388217L.toInt()) + whom)
  val openedSyncListener: FileOpenedSyncListener = object : FileOpenedSyncListener {
    override fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {
      // Only the provider whose editor shows the opened file is considered; with none, the null
      // editor still goes through the break check below.
      val editorWithProvider: FileEditorWithProvider? = editorsWithProviders.find { (editor): FileEditorWithProvider -> editor.file == file }
      // followerBreaksFollowing runs first and may unregister the follower. Only events raised
      // under the leader's client id lead to syncing.
      val shouldSync: Boolean = !followerBreaksFollowing(if (editorWithProvider != null) editorWithProvider.fileEditor else null) && ClientId.current == whom
      if (!shouldSync) return
      val editor: FileEditor? = if (editorWithProvider != null) editorWithProvider.fileEditor else null
      val textEditor: TextEditor? = editor as? TextEditor
      val leadEditor: EditorImpl? = if (textEditor != null) textEditor.editor as? EditorImpl else null
      // Editors that are not text editors backed by EditorImpl are not followed.
      if (leadEditor == null) return
      syncFollower(leadEditor)
    }
  }

  init {
    run {
      // Reads the leader's current selection under the leader's client id, so following starts
      // without waiting for a selection event.
      var selectedEditor: EditorImpl? = ClientId.withClientId(whom) {
        val editor: Editor? = FileEditorManager.getInstance(this.project).selectedTextEditor
        if (editor is EditorImpl) editor else null
      }
      if (selectedEditor != null) {
        syncFollower(selectedEditor)
      }
    }
  }

  private fun syncFollower(leadEditor: EditorImpl) {
    // Runs under the follower's id, so openFile opens and focuses the file in the follower's
    // editor manager. The returns inside this lambda leave syncFollower itself when the document
    // has no file or the file is ignored.
    var followingEditor: EditorImpl? = ClientId.withClientId(who) {
      val leadFile: VirtualFile? = FileDocumentManager.getInstance().getFile(leadEditor.document)
      if (leadFile == null) return
      if (shouldIgnore(leadFile, leadEditor)) return
      val editor: TextEditor? = FileEditorManager.getInstance(this.project).openFile(leadFile, true).firstOrNull<FileEditor>() as? TextEditor
      (if (editor == null) null else editor.editor) as? EditorImpl
    }
    // This check comes after openFile, so the follower's file is opened and focused even when this
    // lead editor is already synchronized.
    if (synchronizedEditors.containsKey(leadEditor)) return

    if (followingEditor == null) return

    // The lifetime ends at the earliest of three events: this object's lifetime ends, the lead
    // editor is disposed, or the following editor is disposed.
    val synchronizerLifetime: Lifetime = lifetime.intersect(leadEditor.getDisposable().createLifetime()).intersect(followingEditor.getDisposable().createLifetime())
    val synchronizer: EditorToEditorSynchronizer = EditorToEditorSynchronizer(leadEditor, followingEditor, synchronizerLifetime)
    synchronizer.install()
    synchronizedEditors.put(leadEditor, synchronizer)
    // Removing the entry on termination lets a later selection of the same lead editor install a
    // fresh synchronizer.
    synchronizerLifetime.onTerminationIfAlive { synchronizedEditors.remove(leadEditor) }
  }

  private fun shouldIgnore(leadFile: VirtualFile, leadEditor: EditorImpl): Boolean {
    // Light in-memory files are never followed.
    if (leadFile is LightVirtualFile) return true
    // outside the local client, documents whose id is not a local file are ignored
    return if (!ClientId.isCurrentlyUnderLocalId) {
      // A document with no synchronizer in the current session is not ignored. Only a known
      // documentId that is not a local file excludes it.
      val session: PatchEngineDocumentSynchronizer? = BackendDocumentHost.getInstance(application.currentSession).tryGetSynchronizer(leadEditor.document)
      if (session == null) false else !isLocalFile(session.documentId)
    }
    else false
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    val textEditor: TextEditor? = event.newEditor as? TextEditor
    val leadEditor: EditorImpl? = if (textEditor != null) textEditor.editor as? EditorImpl else null
    if (leadEditor == null) return
    // Same condition as in openedSyncListener: the break check first, then the event must come
    // from the leader.
    val isFollowEvent: Boolean = !followerBreaksFollowing(event.newEditor) && ClientId.current == whom
    if (!isFollowEvent) return
    syncFollower(leadEditor)
  }

  /**
   * Returns `true` if the follower, without full sync, selected a file other than the one selected by the leader;
   * the follower is unregistered in that case.
   *
   * @param fileEditor editor that caused this selection event
   */
  private fun followerBreaksFollowing(fileEditor: FileEditor?): Boolean {
    // Events raised under any client other than the follower never break following.
    if (ClientId.current != who) return false
    val fullySynchronized: Boolean = FollowMeManager.getInstance(this.project).isFullSyncBetween(who, whom)
    // Under full sync, the follower may select other files without being unregistered.
    if (fullySynchronized) return false
    // The leader's selected editor is read under the leader's id to compare it with the follower's
    // choice.
    val expectedEditorFile: FileEditor? = ClientId.withClientId(whom) {
      FileEditorManager.getInstance(this.project).selectedEditor
    }
    val expectedFile: VirtualFile? = if (expectedEditorFile != null) expectedEditorFile.file else null
    val realFile: VirtualFile? = if (fileEditor != null) fileEditor.file else null
    // Matching files, including both null, keep following intact.
    if (expectedFile == realFile) return false
    logger.info { decryptString(272363460 - 10718, -272363460 + 20886, 92929935046408L.toInt()) + fileEditor + decryptString(272363460 - 10717, -272363460 + 4945, 92929935046408L.toInt()) + expectedEditorFile }
    logger.info { decryptString(272363460 - 10720, -272363460 + 1118, 92929935046408L.toInt()) + who + decryptString(272363460 - 10719, 272363460 - 8082, 92929935046408L.toInt()) + whom }
    // Returning true makes the callers skip syncing for this event.
    FollowMeManager.getInstance(this.project).unregisterFollower(who)
    return true
  }

  /**
   * Writes header lines with both ids and the lifetime state, then one dump per synchronizer. The
   * order follows HashMap iteration, which is not fixed.
   */
  fun dump(): String {
    val sb: StringBuilder = StringBuilder()
    run {
      sb.append(decryptString(1181071770 + (-15115 and 0xFFFF), 1181071770 + 26868, 104113121119333L.toInt()))
      sb.append('\n')
      sb.append(decryptString(1181071770 + (-15118 and 0xFFFF), 1181071770 + (-25142 and 0xFFFF), 104113121119333L.toInt()) + who)
      sb.append('\n')
      sb.append(decryptString(1181071770 + (-15127 and 0xFFFF), -1181071770 - 23341, 104113121119333L.toInt()) + whom)
      sb.append('\n')
      sb.append(decryptString(1181071770 + (-15128 and 0xFFFF), 1181071770 + 26888, 104113121119333L.toInt()) + lifetime.isAlive)
      sb.append('\n')
      sb.append(decryptString(1181071770 + (-15129 and 0xFFFF), 1181071770 + 24303, 104113121119333L.toInt()))
      sb.append('\n')
      for ((_, synchronizer) in synchronizedEditors) {
        sb.append(synchronizer.dump())
        sb.append('\n')
      }
    }
    return sb.toString()
  }

  companion object {
    /**
     * Applied per character in the companion init, cycled by position modulo 7.
     */
    private val chunkKeys: IntArray = intArrayOf(35, 110, 5, 103, 40, 41, 57)

    /**
     * Indexed by the low byte of a string's first stored character. The value is subtracted from
     * both starting keys in decryptString.
     */
    private val stringKeys: IntArray = intArrayOf(
      219, 50, 93, 151, 68, 200, 35, 144, 162, 127,
      103, 216, 105, 187, 72, 228, 53, 19, 138, 170,
      42, 13, 51, 178, 250, 113, 190, 58, 37, 139,
      156, 83, 128, 242, 136, 89, 205, 221, 145, 124,
      112, 158, 183, 180, 17, 119, 171, 229, 164, 208,
      143, 220, 123, 194, 1, 60, 30, 81, 225, 192,
      40, 167, 239, 87, 160, 176, 227, 157, 159, 76,
      146, 66, 15, 177, 173, 125, 101, 214, 85, 100,
      249, 207, 46, 232, 47, 38, 9, 185, 223, 149,
      27, 71, 98, 22, 251, 7, 197, 147, 224, 111,
      28, 61, 43, 179, 213, 246, 74, 231, 59, 5,
      56, 243, 90, 39, 137, 63, 163, 54, 109, 96,
      217, 84, 244, 94, 240, 238, 2, 233, 120, 65,
      31, 211, 150, 140, 57, 86, 67, 99, 253, 206,
      21, 241, 236, 70, 161, 174, 195, 181, 48, 79,
      252, 110, 212, 134, 8, 210, 91, 108, 4, 64,
      248, 10, 184, 155, 133, 148, 12, 166, 118, 255,
      25, 75, 32, 130, 34, 172, 204, 82, 14, 3,
      230, 23, 142, 189, 29, 218, 237, 245, 6, 49,
      26, 20, 69, 107, 78, 209, 203, 196, 131, 169,
      73, 44, 106, 117, 198, 41, 215, 132, 45, 104,
      234, 52, 114, 88, 222, 115, 168, 152, 122, 182,
      18, 129, 33, 135, 36, 201, 154, 11, 188, 16,
      95, 226, 80, 191, 0, 141, 77, 186, 199, 24,
      62, 202, 116, 121, 126, 97, 235, 153, 92, 102,
      193, 247, 175, 165, 55, 254
    )

    /**
     * Filled once in init with 28 entries.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazily filled cache holding each decoded string by index.
     */
    private val decryptedStrings: Array<String?>

    init {
      // the table is read from two parts, each a sequence of length-prefixed chunks
      val strings = arrayOfNulls<String>(28)
      // Each chunk's characters are XORed with xorKey combined with chunkKeys. The character after
      // a chunk gives the next chunk's length. When one part runs out, the second part starts with
      // its own length and xorKey; the loop stops after that part.
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var offset = -1
      var xorKey = 32
      var lastPart = false
      while (true) {
        // offset starts at -1, so the first chunk begins at 0. For example, with chunkLength 8 the
        // first chunk reads 0..7, offset becomes 8, data[8] gives the next length, and this
        // increment skips it to 9.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          chars[pos] = (chars[pos].code xor (xorKey xor chunkKeys[pos % 7])).toChar()
          pos++
        } while (pos < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastPart) break
        data = ""
        dataLength = data.length
        chunkLength = 28
        offset = -1
        xorKey = 61
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(28)
    }

    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // The low 16 bits of selector, key and the constant pick the slot, which must fall within
      // 0..27 or the array access throws.
      val index = (selector xor key xor 0xffffb2fe.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val start = stringKeys[chars[0].code and 0xff]
        val mixed = seed xor key
        // Both starting keys are bytes of seed xor key minus start, wrapped into 0..255. For
        // example, a low byte of 5 with start 10 gives -5, which becomes 251.
        var evenKey = (mixed and 0xff) - start
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - start
        if (oddKey < 0) {
          oddKey += 256
        }
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and XORed with the decoded character, so
            // each character depends on the previous one of the same parity. For example, a key of
            // 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        // Interned and cached, so each slot is decoded at most once.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
