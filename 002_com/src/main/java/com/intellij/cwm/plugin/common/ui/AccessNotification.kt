/*
 * Asks the host whether a guest may join and returns a CompletableFuture<Boolean> that holds the
 * answer. showNewAccessNotification builds an accept dialog for each client and tracks it in a map
 * keyed by ClientId, so a newer request for the same client replaces the older one. Its future
 * becomes false when the dialog result fails, when the guest's wire ends or when the session
 * lifetime ends. showStrictAccessNotification shows a confirmation dialog and, when neither OK nor
 * Cancel was chosen, falls back to a balloon with two links. Log text and bundle keys come from
 * decodeString, which reads entries unpacked at load time and caches each decoded result.
 */
package com.intellij.cwm.plugin.common.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.wm.WindowManager
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.ui.AppIcon
import com.intellij.ui.BalloonLayoutData
import com.jetbrains.codeWithMe.token.SessionToken
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.wire.guest.storage.WireStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import javax.swing.event.HyperlinkEvent
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly

object AccessNotification {
  // Encoded string constants, unpacked once and decoded on first use
  private val encryptedStrings: Array<String?> = unpackStrings()

  /**
   * Cache of decoded text, indexed like encryptedStrings; a slot stays null until decodeString
   * first fills it.
   */
  private val decodedStrings = arrayOfNulls<String>(46)

  private val LOG = Logger.getInstance(AccessNotification::class.java)

  /**
   * Holds at most one open accept dialog per client; addDialog and removeDialog keep it in step
   * with the dialogs on screen.
   */
  private val currentlyVisibleDialogs: HashMap<ClientId, CWMBaseAcceptUserDialog> = HashMap()

  @TestOnly
  fun getCurrentlyVisibleDialogs(): HashMap<ClientId, CWMBaseAcceptUserDialog> {
    // Returns the live map itself, so a test sees later additions and removals.
    return currentlyVisibleDialogs
  }

  private fun getDialogOrNull(clientId: ClientId): CWMBaseAcceptUserDialog? {
    return currentlyVisibleDialogs[clientId]
  }

  /**
   * Any earlier dialog for the same client is closed and dropped before the new one is stored, so
   * no dialog stays open without an entry.
   */
  private fun addDialog(clientId: ClientId, dialog: CWMBaseAcceptUserDialog) {
    getDialogOrNull(clientId)?.let {
      removeDialog(clientId)
    }
    currentlyVisibleDialogs[clientId] = dialog
  }

  /**
   * With no stored dialog for the client, only the log line and a no-op remove run.
   */
  fun removeDialog(clientId: ClientId) {
    // toInt keeps only the low 32 bits of the Long, and that value is the key decodeString mixes
    // into every lookup in this method.
    val stringKey = 111976338057163L.toInt()
    LOG.info(decodeString(-2049279450 - 2064, 2049279450 + 28411, stringKey) + clientId +
             decodeString(-2049279450 - 2063, 2049279450 + 13109, stringKey))
    currentlyVisibleDialogs[clientId]?.let { oldDialog ->
      if (oldDialog.isShowing) {
        // Closing waits for the UI thread, but the map entry is removed at once, so a later
        // addDialog sees no entry even while the old window is still up.
        ApplicationManager.getApplication().invokeLater {
          oldDialog.close(DialogWrapper.CANCEL_EXIT_CODE)
        }
      }
    }
    currentlyVisibleDialogs.remove(clientId)
  }

  fun showNewAccessNotification(
    project: Project,
    lifetime: Lifetime,
    userName: String,
    clientId: ClientId,
    fingerprint: String,
    token: SessionToken?,
    wireStorage: WireStorage?,
    dialogFactory: () -> CWMBaseAcceptUserDialog = {
      AcceptUserDialogService.getInstance().createAcceptUserDialog(project, userName, clientId)
    },
  ): CompletableFuture<Boolean> {
    val accepted = CompletableFuture<Boolean>()

    val application = ApplicationManager.getApplication()
    // All dialog work runs later on the UI thread; the future goes back to the caller at once and
    // is completed from the callbacks set up below.
    application.invokeLater {
      val stringKey = 23718492736581L.toInt()
      val oldDialog = getDialogOrNull(clientId)

      if (oldDialog != null) {
        removeDialog(clientId)
      }

      val dialog = dialogFactory()

      dialog.setFingerprintString(fingerprint)
      dialog.setToken(null, token)

      // When the guest's wire is known, its end also removes the dialog and answers false; without
      // a wire, only the lifetime handler below can cancel.
      wireStorage
        ?.findWireForClientOrNull(clientId)
        ?.let { wire ->
          wire.lifetime.onTermination {
            removeDialog(clientId)
            accepted.complete(false)
          }
        }

      val testModeOn = application.isDistributedTestMode

      // In distributed test mode, when the local client is the default one, the request is
      // accepted without showing anything, and the built dialog is never registered or shown.
      // Otherwise the dialog is made non-modal in that mode.
      if (testModeOn) {
        if (ClientId.defaultLocalId == ClientId.localId) {
          LOG.warn(decodeString(1683332010 - 536, -1683332010 - 9180, stringKey) + userName)
          accepted.complete(true)
          return@invokeLater
        }

        dialog.isModal = false
      }

      addDialog(clientId, dialog)
      AppIcon.getInstance().requestAttention(project, true)
      dialog.show()

      // An exception and a null result both count as a refusal; only a real Boolean is passed
      // through, and only then is the dialog dropped from the map.
      dialog.result.whenComplete { userProvidedResult, exception ->
        if (exception != null) {
          LOG.error("Exception while reading user confirmation $exception")
          accepted.complete(false)
        }
        else if (userProvidedResult == null) {
          LOG.error("Result of user is empty")
          accepted.complete(false)
        }
        else {
          accepted.complete(userProvidedResult)

          removeDialog(clientId)
        }
      }

      // handle dialog cancelation on client disconnect
      lifetime.onTermination {
        // A CompletableFuture keeps its first completion, so the isDone check only skips closing a
        // dialog that was already answered; the dialog is marked cancelable before it is closed
        // with the cancel code.
        application.invokeLater {
          if (!accepted.isDone) {
            dialog.isCancelable = true
            dialog.close(DialogWrapper.CANCEL_EXIT_CODE)
            accepted.complete(false)
            LOG.info("Closing old dialog for client ${clientId}")
          }
        }
      }
    }

    return accepted
  }

  fun showStrictAccessNotification(
    project: Project,
    lifetime: Lifetime,
    @Nls message: String,
    userName: String,
  ): CompletableFuture<Boolean> {
    val accepted = CompletableFuture<Boolean>()

    val application = ApplicationManager.getApplication()
    // The caller's client is read before invokeLater, because the callback runs later and its
    // outcome is routed back under this id.
    val clientId = ClientId.currentOrNull

    @Suppress("DialogTitleCapitalization")
    application.invokeLater {
      val stringKey = 35781995549295L.toInt()
      // The dialog is built and shown as the local client, and its exit code is read after show
      // returns.
      val exitCode = ClientId.withClientId(ClientId.localId) {
        val dialog = ConfirmationWithCheckboxDialog(
          message,
          CodeWithMePlatformBundle.message(decodeString(622975710 + 27822, 622975710 + 22737, stringKey)),
          arrayOf(CodeWithMePlatformBundle.message(decodeString(622975710 + 27813, 622975710 + 16971, stringKey)),
                  CodeWithMePlatformBundle.message(decodeString(622975710 + 27823, 622975710 + 23350, stringKey))),
          CodeWithMePlatformBundle.message(decodeString(622975710 + 27820, -622975710 - 37353, stringKey), userName),
          false,
          1,
          0,
          Messages.getWarningIcon(),
          null,
        )
        dialog.show()
        dialog.exitCode
      }

      ClientId.withClientId(clientId) {
        // Any exit code other than OK or Cancel hands the decision to showBalloon, which completes
        // the same future later.
        when (exitCode) {
          DialogWrapper.OK_EXIT_CODE -> accepted.complete(true)
          DialogWrapper.CANCEL_EXIT_CODE -> accepted.complete(false)
          else -> showBalloon(message, clientId, accepted, project, lifetime)
        }
      }
    }

    return accepted
  }

  /**
   * Shows a balloon with the message and two links; a click on either link expires the
   * notification and settles accepted.
   */
  private fun showBalloon(
    message: String, clientId: ClientId?, accepted: CompletableFuture<Boolean>,
    project: Project, clientLifetime: Lifetime,
  ) {
    val stringKey = 97418149536968L.toInt()
    val balloonText = HtmlBuilder()
      .append(message)
      .br()
      .appendLink(decodeString(-298708530 + 40765, -298708530 + 36902, stringKey),
                  CodeWithMePlatformBundle.message(decodeString(-298708530 + 40764, 298708530 - 37813, stringKey)))
      .appendLink(decodeString(-298708530 + 40767, 298708530 - 57962, stringKey),
                  CodeWithMePlatformBundle.message(decodeString(-298708530 + 40766, -298708530 + 52527, stringKey)))
      .toString()

    @Suppress("DialogTitleCapitalization")
    val notification =
      CommonNotifications.createNotification(
        CommonNotifications.DisplayId.ACCEPT_DECLINE.value,
        CodeWithMePlatformBundle.message(decodeString(-298708530 + 40768, -298708530 + 43768, stringKey)), balloonText)
    notification.setListener(object : NotificationListener.Adapter(), DumbAware {
      override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
        notification.expire()
        // Gives true only when the clicked link's href equals the second link's href, built from
        // the same decodeString arguments; the first link gives false.
        accepted.complete(e.description == decodeString(-298708530 + 40767, 298708530 - 57962, stringKey))
      }
    }).setImportant(false)

    // The balloon is shown on behalf of the local client
    ClientId.withClientId(ClientId.localId) {
      // Both !! assume the project has an open IDE frame with a balloon layout; without one, this
      // throws NullPointerException.
      val ideFrame = WindowManager.getInstance().getIdeFrame(project)!!
      // The nested disposable ties the balloon to the guest's lifetime, and the onTermination hook
      // below also hides it when that lifetime ends.
      val balloon = NotificationsManagerImpl.createBalloon(
        ideFrame,
        notification,
        true,
        false,
        BalloonLayoutData.fullContent(),
        clientLifetime.createNestedDisposable()
      )
      val componentBalloonLayout = ideFrame.getBalloonLayout()!!
      componentBalloonLayout.add(balloon)
      clientLifetime.onTermination {
        balloon.hide()
      }
    }
  }

  /**
   * Splits each packed source into segments. The first segment's length comes from the triple and
   * each later length from the char just before that segment. Each char is XORed with the salt and
   * a seven-step key cycle, and the result is interned into the next free slot.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(46)
    var count = 0
    for ((packed, firstLength, salt) in listOf(Triple("", 7, 16), Triple("", 26, 102))) {
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (salt xor segmentKey(j))).toChar()
        }
        strings[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          break
        }
        length = packed[position].code
      }
    }
    return strings
  }

  /**
   * Repeating seven-entry key chosen by a char's index within its segment, so index 7 reuses the
   * value for index 0.
   */
  private fun segmentKey(position: Int): Int = when (position % 7) {
    0 -> 124
    1 -> 79
    2 -> 112
    3 -> 88
    4 -> 9
    5 -> 62
    else -> 104
  }

  // Resolves an encoded string constant by its id and key
  private fun decodeString(id: Int, seed: Int, methodKey: Int): String {
    // The index is the low 16 bits of id, methodKey and a fixed mask XORed together; a hit in
    // decodedStrings returns without decoding again.
    val index = (id xor methodKey xor 0x15c9) and 0xffff
    decodedStrings[index]?.let { return it }
    val chars = encryptedStrings[index]!!.toCharArray()
    // shift depends on the low byte of the first encoded char and lowers both starting keys.
    val shift = tableKey(chars[0].code and 0xff)
    val mixed = seed xor methodKey
    // Even positions start from the low byte of seed xor methodKey and odd positions from the next
    // byte, each minus shift and wrapped into 0..255; for example, byte 10 with shift 30 gives
    // -20, which becomes 236.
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
        // After each char, the key is rotated right by three bits within a byte and XORed with the
        // char just decoded, so each key depends on all earlier chars of the same parity; for
        // example, key 1 rotates to 32.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Stored so that later calls with the same index return the same interned string.
    decodedStrings[index] = decoded
    return decoded
  }

  /**
   * Fixed byte-to-byte table; the caller masks its input to 0..255, so the else branch is reached
   * only for 255.
   */
  private fun tableKey(value: Int): Int = when (value) {
    0 -> 14; 1 -> 209; 2 -> 187; 3 -> 158; 4 -> 72; 5 -> 9; 6 -> 40; 7 -> 150
    8 -> 208; 9 -> 174; 10 -> 243; 11 -> 27; 12 -> 83; 13 -> 218; 14 -> 183; 15 -> 77
    16 -> 84; 17 -> 63; 18 -> 8; 19 -> 193; 20 -> 144; 21 -> 175; 22 -> 202; 23 -> 111
    24 -> 151; 25 -> 15; 26 -> 76; 27 -> 184; 28 -> 79; 29 -> 81; 30 -> 49; 31 -> 96
    32 -> 234; 33 -> 41; 34 -> 80; 35 -> 11; 36 -> 211; 37 -> 102; 38 -> 164; 39 -> 122
    40 -> 180; 41 -> 251; 42 -> 179; 43 -> 71; 44 -> 70; 45 -> 44; 46 -> 56; 47 -> 93
    48 -> 108; 49 -> 159; 50 -> 32; 51 -> 121; 52 -> 148; 53 -> 171; 54 -> 57; 55 -> 219
    56 -> 127; 57 -> 210; 58 -> 73; 59 -> 138; 60 -> 126; 61 -> 69; 62 -> 17; 63 -> 90
    64 -> 88; 65 -> 200; 66 -> 233; 67 -> 237; 68 -> 82; 69 -> 47; 70 -> 24; 71 -> 161
    72 -> 5; 73 -> 107; 74 -> 103; 75 -> 132; 76 -> 29; 77 -> 86; 78 -> 61; 79 -> 170
    80 -> 163; 81 -> 221; 82 -> 55; 83 -> 58; 84 -> 48; 85 -> 246; 86 -> 212; 87 -> 167
    88 -> 30; 89 -> 19; 90 -> 156; 91 -> 203; 92 -> 220; 93 -> 166; 94 -> 154; 95 -> 66
    96 -> 131; 97 -> 238; 98 -> 38; 99 -> 34; 100 -> 139; 101 -> 59; 102 -> 99; 103 -> 106
    104 -> 89; 105 -> 253; 106 -> 85; 107 -> 20; 108 -> 216; 109 -> 230; 110 -> 196; 111 -> 222
    112 -> 194; 113 -> 26; 114 -> 255; 115 -> 43; 116 -> 134; 117 -> 247; 118 -> 13; 119 -> 104
    120 -> 133; 121 -> 188; 122 -> 113; 123 -> 105; 124 -> 68; 125 -> 231; 126 -> 213; 127 -> 53
    128 -> 62; 129 -> 101; 130 -> 74; 131 -> 37; 132 -> 94; 133 -> 199; 134 -> 112; 135 -> 169
    136 -> 228; 137 -> 195; 138 -> 33; 139 -> 117; 140 -> 165; 141 -> 172; 142 -> 254; 143 -> 0
    144 -> 160; 145 -> 54; 146 -> 181; 147 -> 46; 148 -> 157; 149 -> 118; 150 -> 149; 151 -> 136
    152 -> 240; 153 -> 7; 154 -> 95; 155 -> 241; 156 -> 60; 157 -> 142; 158 -> 129; 159 -> 114
    160 -> 205; 161 -> 92; 162 -> 248; 163 -> 162; 164 -> 229; 165 -> 173; 166 -> 249; 167 -> 147
    168 -> 42; 169 -> 155; 170 -> 125; 171 -> 239; 172 -> 242; 173 -> 50; 174 -> 206; 175 -> 146
    176 -> 244; 177 -> 97; 178 -> 201; 179 -> 223; 180 -> 100; 181 -> 6; 182 -> 115; 183 -> 16
    184 -> 39; 185 -> 110; 186 -> 215; 187 -> 214; 188 -> 177; 189 -> 109; 190 -> 124; 191 -> 31
    192 -> 140; 193 -> 137; 194 -> 143; 195 -> 119; 196 -> 123; 197 -> 235; 198 -> 36; 199 -> 182
    200 -> 152; 201 -> 87; 202 -> 25; 203 -> 45; 204 -> 153; 205 -> 120; 206 -> 64; 207 -> 186
    208 -> 189; 209 -> 2; 210 -> 4; 211 -> 35; 212 -> 18; 213 -> 232; 214 -> 145; 215 -> 197
    216 -> 1; 217 -> 225; 218 -> 23; 219 -> 198; 220 -> 207; 221 -> 236; 222 -> 226; 223 -> 250
    224 -> 192; 225 -> 191; 226 -> 204; 227 -> 245; 228 -> 10; 229 -> 128; 230 -> 178; 231 -> 28
    232 -> 227; 233 -> 3; 234 -> 116; 235 -> 168; 236 -> 51; 237 -> 217; 238 -> 22; 239 -> 52
    240 -> 21; 241 -> 141; 242 -> 135; 243 -> 185; 244 -> 75; 245 -> 91; 246 -> 78; 247 -> 130
    248 -> 252; 249 -> 176; 250 -> 65; 251 -> 67; 252 -> 12; 253 -> 190; 254 -> 224
    else -> 98
  }
}
