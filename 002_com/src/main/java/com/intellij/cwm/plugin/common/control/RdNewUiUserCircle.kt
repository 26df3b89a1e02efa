/*
 * Shows one session user as a round widget with the user's initial, colours, a stroke for the
 * follow or sync state, and a call-status badge. Each update() call swaps in a new model and
 * restarts telephony subscriptions under a nested lifetime, which the next update terminates.
 * Mouse clicks and hovers reach the caller's callbacks only after a model has been set. Message
 * keys for the tooltip and label come from a packed table in the companion object; they are
 * unpacked once when the class loads, decoded on first use and then cached.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.control.Circle.CircleState
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidget
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidgetStroke
import com.intellij.cwm.plugin.common.control.icons.coolIcon.TelephonyState
import com.intellij.cwm.plugin.common.telephony.TelephonyManager
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.ui.customization.CustomizationUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ClientProperty
import com.intellij.ui.ColorUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.jetbrains.annotations.Nls
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * Until update() runs, data stays null unless it was passed in, and clicks and hovers do nothing.
 */
class RdNewUiUserCircle(
  val onLeftClick: (RdUserModel, MouseEvent) -> Unit,
  val onRightClick: (RdUserModel) -> Unit,
  val getTooltip: (RdUserModel) -> @Nls String,
  private var data: RdUserModel? = null
) : IRdUserCircle {

  /**
   * The widget starts with empty text; update() sets the initial.
   */
  override val view = CWMCoolUserWidget("")

  /**
   * Owns the subscriptions made by the latest update(); it is null when that update was given no
   * lifetime.
   */
  private var lastUpdateLifetime: LifetimeDefinition? = null

  /**
   * Every assignment restyles the stroke and repaints, even when the value does not change.
   */
  override var state: CircleState = CircleState.NORMAL
    set(value) {
      field = value
      view.setStroke(
        when (value) {
          CircleState.NORMAL -> CWMCoolUserWidgetStroke.None
          CircleState.FOLLOWED -> CWMCoolUserWidgetStroke.Follow
          CircleState.FULL_SYNC -> CWMCoolUserWidgetStroke.FullSync
        }
      )
      view.repaint()
    }

  init {
    ClientProperty.put(view, CustomizationUtil.DISABLE_CUSTOMIZE_POPUP_KEY, true)
    view.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // Clicks before any model exists are dropped, and so are buttons other than left and
        // right.
        val model = data ?: return
        if (SwingUtilities.isLeftMouseButton(e)) {
          onLeftClick(model, e)
        }
        else if (SwingUtilities.isRightMouseButton(e)) {
          onRightClick(model)
        }
      }

      override fun mouseEntered(e: MouseEvent) {
        // The tooltip is rebuilt on every hover, so it follows the current model.
        if (data == null) return
        showToolTip()
      }
    })
  }

  override val userModel: RdUserModel?
    get() = data

  override fun update(userModel: RdUserModel, project: Project?, userProperties: RdUserProperties?, lifetime: Lifetime?) {
    // The previous lifetime is ended first so that handlers from an older model stop writing to
    // this view.
    lastUpdateLifetime?.terminate()
    val definition = lifetime?.createNested()
    lastUpdateLifetime = definition
    data = userModel
    view.background = getBackgroundColor(userModel)
    view.foreground = getForegroundColor(userModel)
    // The label is the first character of the name in upper case, so "alice" becomes "A".
    view.text = userModel.name[0].uppercaseChar().toString()
    // The badge is cleared here and only returns through the telephony subscriptions.
    view.setTelephonyState(null)
    view.repaint()
    // Telephony is watched only when both a project and a lifetime were supplied.
    val project = project ?: return
    val lastUpdateLt = lastUpdateLifetime ?: return
    adviseOnTelephony(userProperties, project, lastUpdateLt)
  }

  private fun adviseOnTelephony(userProperties: RdUserProperties?, project: Project, lifetime: Lifetime) {
    if (userProperties == null) return
    val telephonyProperty = userProperties.telephonyProperty ?: return
    telephonyProperty.advise(lifetime) {
      // If this client can join a call, or the user has no telephony data, the badge is cleared
      // and no flags are watched.
      if (TelephonyManager.getInstance(project).canJoinCall() || it == null) {
        view.setTelephonyState(null)
        return@advise
      }
      // Each of the four flags recomputes the whole state with getState, so the order in which
      // flags change does not matter. All of them share the update lifetime.
      it.isJoinedToCall.advise(lifetime) { _ -> view.setTelephonyState(getState(it)) }
      it.isMicrophoneEnabled.advise(lifetime) { _ -> view.setTelephonyState(getState(it)) }
      it.isCameraEnabled.advise(lifetime) { _ -> view.setTelephonyState(getState(it)) }
      it.isSharingEnabled.advise(lifetime) { _ -> view.setTelephonyState(getState(it)) }
    }
  }

  /**
   * Priority: not joined gives no badge, then sharing, then camera, then mic on, then mic off. For
   * example, joined with camera and mic on gives CamOn.
   */
  private fun getState(properties: TelephonyProperties) =
    when {
      properties.isJoinedToCall.valueOrNull != true -> null
      properties.isSharingEnabled.valueOrNull == true -> TelephonyState.ScreenSharingOn
      properties.isCameraEnabled.valueOrNull == true -> TelephonyState.CamOn
      properties.isMicrophoneEnabled.valueOrNull == true -> TelephonyState.MicOn
      else -> TelephonyState.MicOff
    }

  private fun showToolTip() {
    // No tooltip is set while a popup is open.
    if (JBPopupFactory.getInstance().isPopupActive) return
    val model = data ?: return
    val tooltipInfo = getTooltip(model)
    // An empty tooltip gives just the name. Otherwise the name, the tooltip colour as hex and the
    // info are formatted into a bundle message.
    val text = if (tooltipInfo.isNullOrEmpty()) getName(model) else
      CodeWithMePlatformBundle.message(decodeString(-102969590, 102963563, -102989347),
                                       getName(model),
                                       ColorUtil.toHex(CWMDrawingData.toolTipForeground),
                                       tooltipInfo)
    view.toolTipText = text
  }

  /**
   * Extra text is added only for the local user.
   */
  private fun getName(user: RdUserModel) = CodeWithMeUsersGroup.getNameWithInfo(user, CodeWithMeUsersGroup.getAdditionText(
    user, if (user.isMe()) CodeWithMePlatformBundle.message(decodeString(-918984480, 918993647, -919001547)) else null), false)

  companion object {
    // Cycled every seven characters in unpackStrings.
    private val CHUNK_KEY = intArrayOf(81, 123, 15, 24, 13, 80, 120)

    // The low byte of an entry's first character picks the shift that decodeString subtracts from
    // both keys.
    private val SEED_TABLE = intArrayOf(
      170, 198, 196, 245, 53, 87, 236, 157, 1, 112,
      151, 235, 208, 240, 182, 223, 154, 5, 89, 124,
      58, 75, 218, 250, 81, 137, 52, 98, 35, 195,
      221, 109, 189, 33, 172, 152, 159, 78, 12, 135,
      228, 115, 248, 161, 160, 126, 251, 242, 62, 213,
      183, 120, 71, 88, 199, 95, 207, 92, 77, 215,
      179, 202, 67, 130, 83, 167, 22, 232, 194, 176,
      205, 142, 74, 148, 113, 82, 214, 32, 246, 6,
      41, 70, 15, 139, 164, 243, 111, 158, 110, 136,
      65, 10, 173, 85, 73, 49, 254, 230, 79, 43,
      181, 249, 13, 149, 108, 140, 3, 59, 153, 253,
      76, 103, 138, 93, 203, 31, 4, 19, 60, 116,
      100, 220, 18, 80, 163, 39, 8, 127, 180, 185,
      63, 104, 28, 57, 106, 64, 122, 30, 166, 9,
      2, 72, 169, 123, 37, 128, 90, 46, 186, 201,
      54, 68, 244, 132, 36, 121, 145, 162, 174, 11,
      177, 209, 117, 96, 200, 86, 16, 25, 188, 146,
      56, 206, 51, 231, 219, 14, 150, 23, 61, 114,
      237, 134, 50, 204, 44, 47, 102, 26, 141, 0,
      175, 255, 190, 171, 193, 178, 168, 144, 227, 239,
      97, 118, 69, 38, 7, 40, 125, 225, 55, 197,
      147, 131, 222, 210, 17, 241, 119, 21, 165, 94,
      211, 226, 217, 187, 66, 238, 91, 216, 212, 234,
      143, 101, 155, 224, 184, 29, 233, 192, 156, 129,
      84, 229, 252, 24, 45, 99, 20, 107, 27, 42,
      191, 34, 48, 133, 105, 247
    )

    // Built once when the class loads. decodedStrings caches results at the same eight indices.
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(8)

    // Each packed chunk is preceded by its length; the first chunk's length is given separately
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(8)
      var count = 0
      // Each triple gives the packed text, the first chunk's length and a base that is XORed with
      // the cycling key. The count runs on across both triples.
      for ((packed, firstLength, base) in listOf(Triple("", 11, 10), Triple("", 10, 92))) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = packed.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // The key index j restarts at zero for each chunk.
            chars[j] = (chars[j].code xor (base xor CHUNK_KEY[j % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          position += length
          // After each chunk, the next character holds the length of the following chunk.
          if (position >= packed.length) break
          length = packed[position].code
          position++
        }
      }
      return result
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      // Callers must pass values whose XOR lands in 0..7, the size of both tables.
      val index = (id xor seed xor 0x4ed2) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = SEED_TABLE[chars[0].code and 0xff]
      val mixed = salt xor seed
      // The low byte of salt xor seed, minus the shift and wrapped into 0..255. For example, 16
      // minus 20 gives 252.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      // The same as the even key, but taken from the second byte.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits, so 0x01 becomes 0x20, and then XORed with
          // the decoded character. Each character therefore depends on the earlier characters of
          // the same parity, so decoding must run in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and stored so that later calls return it directly.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
