/*
 * Shows a warning header on tool windows whose backend mode is unsupported while the project has
 * followers, and removes it once the followers are gone. The init block wires three reactive
 * sources: a message-bus listener for tool windows being shown, a handler on the follower set that
 * adds or strips headers across all tool windows, and a handler on sessionEnabled turning false
 * that clears dismissal marks. Dismissal is remembered per decorator through the KEY client
 * property. The header is recognised as this tracker's own by its MyNotification type. A
 * companion-level flag switches tracking for every instance, and the companion also resolves the
 * key and bundle message names from stored strings.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import javax.swing.JComponent

/**
 * One instance per project; construction needs an existing session for the local client in that
 * project, otherwise the !! in init throws.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    /**
     * Shared by all instances, so changing it affects every project's tracker; it is read through
     * getTrackingEnabled and isTrackingDisabled.
     */
    private var trackingEnabled = true

    // Strings are stored encrypted and decrypted lazily on first use.
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache filled by decryptString and indexed the same way as encryptedStrings; a slot stays
     * null until it is first requested.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(8)

    /**
     * Client property set to true on a tool window decorator once its notification has been
     * closed, so addNotification skips it until sessionEnabled turns false.
     */
    val KEY: Key<Boolean> = Key.create(decryptString(142342020 - 12069, -142342020 - -18697, 23085306877616L.toInt()))

    @JvmStatic
    fun getTrackingEnabled(): Boolean = this.trackingEnabled

    @JvmStatic
    fun setTrackingEnabled(value: Boolean) {
      this.trackingEnabled = value
    }

    @JvmStatic
    val isTrackingDisabled: Boolean
      get() { return !getTrackingEnabled() }

    private fun unpackStrings(): Array<String?> {
      // Holds at most eight entries, and each chunk fills the next slot in order.
      val strings = arrayOfNulls<String>(8)
      var count = 0
      var blob = ""
      var chunkLength = 7
      var position = -1
      var key = 74
      var secondBlob = false
      while (true) {
        position++
        strings[count++] = unmask(blob.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position < blob.length) {
          // each following chunk is prefixed with its length
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) break
        secondBlob = true
        blob = ""
        chunkLength = 30
        position = -1
        key = 44
      }
      return strings
    }

    /**
     * XORs each char with key xor a salt picked by the char's position modulo 7, so one chunk
     * unmasked under two keys gives different text; the result is interned.
     */
    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (j in chars.indices) {
        val salt = when (j % 7) {
          0 -> 41; 1 -> 24; 2 -> 88; 3 -> 21; 4 -> 69; 5 -> 104; else -> 82
        }
        chars[j] = (chars[j].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Maps id and key to a slot by XOR with a fixed constant, keeping the low 16 bits; that slot
     * must be below eight and hold a non-null stored string. On first use the chars are decoded
     * with two running byte keys, one for even and one for odd positions, both taken from mask xor
     * key and lowered by shiftFor of the first char's low byte; the result is cached, so later
     * calls for the same slot return it directly.
     */
    private fun decryptString(id: Int, mask: Int, key: Int): String {
      val index = (id xor key xor 0xffffdee9.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = shiftFor(chars[0].code and 0xff)
        val mixed = mask xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps a negative difference back into 0..255, for example 10 - 30 = -20 becomes 236.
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
            // After each char the key is rotated right by three bits within a byte and mixed with
            // the decoded char, so every output char depends on all earlier chars of the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Fixed table from a byte value to an offset; any input not listed, including 255, yields 160.
     */
    private fun shiftFor(value: Int): Int = when (value) {
      0 -> 89; 1 -> 178; 2 -> 14; 3 -> 212; 4 -> 71; 5 -> 243; 6 -> 56; 7 -> 249; 8 -> 159; 9 -> 229
      10 -> 121; 11 -> 138; 12 -> 69; 13 -> 240; 14 -> 66; 15 -> 90; 16 -> 63; 17 -> 27; 18 -> 98; 19 -> 95
      20 -> 68; 21 -> 211; 22 -> 154; 23 -> 92; 24 -> 182; 25 -> 11; 26 -> 234; 27 -> 145; 28 -> 131; 29 -> 201
      30 -> 216; 31 -> 109; 32 -> 180; 33 -> 195; 34 -> 111; 35 -> 162; 36 -> 230; 37 -> 140; 38 -> 158; 39 -> 120
      40 -> 222; 41 -> 204; 42 -> 55; 43 -> 148; 44 -> 203; 45 -> 239; 46 -> 110; 47 -> 164; 48 -> 78; 49 -> 168
      50 -> 47; 51 -> 42; 52 -> 228; 53 -> 24; 54 -> 251; 55 -> 130; 56 -> 200; 57 -> 31; 58 -> 166; 59 -> 113
      60 -> 255; 61 -> 25; 62 -> 105; 63 -> 165; 64 -> 245; 65 -> 233; 66 -> 108; 67 -> 207; 68 -> 44; 69 -> 91
      70 -> 126; 71 -> 61; 72 -> 29; 73 -> 184; 74 -> 141; 75 -> 62; 76 -> 224; 77 -> 177; 78 -> 189; 79 -> 183
      80 -> 96; 81 -> 142; 82 -> 227; 83 -> 17; 84 -> 115; 85 -> 3; 86 -> 125; 87 -> 30; 88 -> 151; 89 -> 127
      90 -> 34; 91 -> 236; 92 -> 139; 93 -> 67; 94 -> 43; 95 -> 79; 96 -> 21; 97 -> 72; 98 -> 220; 99 -> 250
      100 -> 197; 101 -> 40; 102 -> 75; 103 -> 254; 104 -> 57; 105 -> 199; 106 -> 198; 107 -> 97; 108 -> 242; 109 -> 23
      110 -> 221; 111 -> 107; 112 -> 6; 113 -> 181; 114 -> 225; 115 -> 155; 116 -> 18; 117 -> 193; 118 -> 223; 119 -> 137
      120 -> 93; 121 -> 60; 122 -> 77; 123 -> 37; 124 -> 147; 125 -> 85; 126 -> 70; 127 -> 20; 128 -> 171; 129 -> 45
      130 -> 114; 131 -> 1; 132 -> 150; 133 -> 106; 134 -> 157; 135 -> 217; 136 -> 128; 137 -> 4; 138 -> 156; 139 -> 49
      140 -> 7; 141 -> 8; 142 -> 122; 143 -> 152; 144 -> 215; 145 -> 124; 146 -> 232; 147 -> 175; 148 -> 104; 149 -> 10
      150 -> 149; 151 -> 214; 152 -> 192; 153 -> 53; 154 -> 0; 155 -> 117; 156 -> 244; 157 -> 133; 158 -> 219; 159 -> 185
      160 -> 87; 161 -> 194; 162 -> 51; 163 -> 83; 164 -> 205; 165 -> 86; 166 -> 88; 167 -> 84; 168 -> 103; 169 -> 213
      170 -> 202; 171 -> 238; 172 -> 101; 173 -> 167; 174 -> 2; 175 -> 50; 176 -> 99; 177 -> 218; 178 -> 28; 179 -> 226
      180 -> 59; 181 -> 15; 182 -> 186; 183 -> 81; 184 -> 163; 185 -> 74; 186 -> 102; 187 -> 36; 188 -> 248; 189 -> 134
      190 -> 172; 191 -> 206; 192 -> 73; 193 -> 210; 194 -> 235; 195 -> 123; 196 -> 33; 197 -> 82; 198 -> 32; 199 -> 136
      200 -> 26; 201 -> 170; 202 -> 58; 203 -> 161; 204 -> 118; 205 -> 241; 206 -> 16; 207 -> 100; 208 -> 143; 209 -> 9
      210 -> 64; 211 -> 52; 212 -> 112; 213 -> 253; 214 -> 188; 215 -> 80; 216 -> 129; 217 -> 208; 218 -> 135; 219 -> 231
      220 -> 179; 221 -> 252; 222 -> 190; 223 -> 12; 224 -> 19; 225 -> 173; 226 -> 119; 227 -> 246; 228 -> 191; 229 -> 76
      230 -> 39; 231 -> 65; 232 -> 176; 233 -> 5; 234 -> 22; 235 -> 54; 236 -> 94; 237 -> 38; 238 -> 209; 239 -> 153
      240 -> 13; 241 -> 174; 242 -> 46; 243 -> 48; 244 -> 35; 245 -> 116; 246 -> 187; 247 -> 146; 248 -> 41; 249 -> 132
      250 -> 144; 251 -> 196; 252 -> 237; 253 -> 169; 254 -> 247
      else -> 160
    }
  }

  /**
   * With tracking on, true when at least one follower is present; with tracking off the test is
   * inverted.
   */
  private fun hasFollowers(): Boolean {
    val disabled = isTrackingDisabled
    val empty = UserManager.getInstance(project).followers.isEmpty()
    return if (disabled) empty else !empty
  }

  /**
   * Adds the warning header only when tracking is on, the tool window's content manager already
   * exists and its decorator is an InternalDecoratorImpl; otherwise it returns without changing
   * anything.
   */
  private fun addNotification(window: ToolWindow) {
    val enabled = getTrackingEnabled()
    if (enabled && window.contentManagerIfCreated == null) return
    val ex = if (enabled) window as? ToolWindowEx else window as ToolWindowEx
    val decorator = ex?.decorator
    val impl = (if (enabled) decorator as? InternalDecoratorImpl else decorator as InternalDecoratorImpl?) ?: return

    if (!enabled) return
    // Skips decorators whose notification the user has already closed.
    if (ClientProperty.get(impl, KEY) == true) return

    // Never replaces a header that other code has installed.
    if (impl.headerComponent == null) {
      val notification = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decryptString(-1699098372, -1699087543, 89345608781335L.toInt()))
        toolTipText = CodeWithMeBackendBundle.message(decryptString(-1699098371, 1699089228, 89345608781335L.toInt()))
        // Closing marks the decorator with KEY and drops the header, but with tracking on it does
        // nothing if the header is no longer this tracker's notification.
        setCloseAction {
          var target: JComponent? = impl.headerComponent
          if (getTrackingEnabled()) {
            if (target !is MyNotification) return@setCloseAction
            target = impl
          }
          ClientProperty.put(target!!, KEY, true)
          impl.headerComponent = null
        }
      }

      impl.headerComponent = notification
    }
  }

  /**
   * Clears the header only when it is a MyNotification, so headers set by others stay; a tool
   * window whose content manager was never created is skipped.
   */
  private fun removeNotification(window: ToolWindow) {
    val disabled = isTrackingDisabled
    if (!disabled && window.contentManagerIfCreated == null) return
    val ex = if (disabled) window as ToolWindowEx else window as? ToolWindowEx
    val decorator = ex?.decorator
    val impl = (if (disabled) decorator as InternalDecoratorImpl? else decorator as? InternalDecoratorImpl) ?: return

    if (!disabled && impl.headerComponent !is MyNotification) return

    impl.headerComponent = null
  }

  init {
    val enabled = getTrackingEnabled()
    val lifetime = project.getLifetime()
    val connection = project.messageBus.connect()
    // The local client's session is what BackendToolWindowModeProvider is asked about for each
    // tool window's mode.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      // Covers tool windows shown after followers arrived, which the follower handler's sweep did
      // not reach.
      override fun toolWindowShown(toolWindow: ToolWindow) {
        if (!hasFollowers()) return

        val toolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (toolWindowMode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // whether notifications are currently shown for the followers
    var isShown = false
    // Runs on each follower change, and isShown makes the sweep over all tool windows happen only
    // on transitions. For example, followers going from 0 to 1 sets isShown and adds
    // notifications, 1 to 2 returns at once, and 2 to 0 clears isShown and removes them.
    UserManager.getInstance(project).followers.advise(lifetime) { _ ->
      val trackingOn = getTrackingEnabled()
      val followersPresent = hasFollowers()
      // With tracking off nothing is added or removed; at most the flag is reset.
      if (!trackingOn) {
        if (!followersPresent) return@advise
        isShown = false
      } else if (followersPresent) {
        if (isShown) return@advise
        isShown = true
        val toolWindowManager = ToolWindowManager.getInstance(project)

        for(toolWindowId in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue

          val toolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindowId, session)
          if (toolWindowMode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      } else {
        if (!isShown) return@advise
        isShown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for(toolWindowId in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue

          removeNotification(toolWindow)
        }
      }
    }

    // When the session ends, dismissal marks are cleared on every created decorator, so a later
    // session shows the notifications again.
    UserManager.getInstance(project).sessionEnabled.whenFalse(lifetime) {
      if (isTrackingDisabled) return@whenFalse
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (toolWindowId in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
        if (toolWindow.contentManagerIfCreated == null) continue
        val impl = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue

        ClientProperty.remove(impl, KEY)
      }
    }

    // Reports to LobbyServerConfiguration, once at construction, that tracking is off.
    if (!enabled) {
      LobbyServerConfiguration.onTrackingDisabled("")
    }
  }

  /**
   * A separate subclass so that removeNotification and the close action can tell this header apart
   * from any other by type; it uses the theme's warning background.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
