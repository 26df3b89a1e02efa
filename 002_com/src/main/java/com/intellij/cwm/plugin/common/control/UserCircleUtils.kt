/*
 * Helpers for the user circles of a shared session: they pick which users fill a small panel,
 * react to left and right clicks on a circle, show a balloon inviting others to follow, and build
 * tooltip, count and overflow texts. getUsersForCirclePanel keeps earlier picks that are still
 * valid and tops up the slots in priority order. The click handlers act through UserManager and
 * log each click with CodeWithMeLifecycleLogger first. Message keys come from decodeString, which
 * reads the table that unpackStrings builds once and caches each decoded entry in decodedStrings.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger

/**
 * Number of circle slots; getUsersForCirclePanel allocates exactly this many and drops the empty
 * ones at the end.
 */
const val MAX_VISIBLE_USERS = 3

internal fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val connectedUsers = userManager.connectedUsers
  // The local user is kept even when absent from connectedUsers; anyone else previously shown must
  // still be connected to stay.
  val result = prevVisibleUsers.filter { user -> user.isMe() || connectedUsers.contains(user) }

  // Kept users start at their old positions; any beyond the third are dropped, and missing
  // positions are null.
  val filteredResult = MutableList(MAX_VISIBLE_USERS) { result.getOrNull(it) }
  var resultIndex = 0

  // The local user (new UI only), the host and the lead are written from slot 0 upward, so they
  // can overwrite kept users in the leading slots; at most three writes happen, so resultIndex
  // never passes the last slot.
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let {
      filteredResult[resultIndex] = it
      resultIndex++
    }
  }
  userManager.getHost()?.let {
    if (!filteredResult.contains(it)) {
      filteredResult[resultIndex] = it
      resultIndex++
    }
  }
  userManager.lead.value?.let {
    // Unlike the host, the lead is only placed while it is still connected.
    if (!filteredResult.contains(it) && connectedUsers.contains(it)) {
      filteredResult[resultIndex] = it
      resultIndex++
    }
  }
  var connectedUserIndex = 0
  // Fills the remaining nulls from connectedUsers in order, skipping anyone already shown.
  // Example: slots [H, null, null] and connected [H, X, Y] give [H, X, Y], because H is consumed
  // without taking a slot.
  while (resultIndex in filteredResult.indices && connectedUserIndex in connectedUsers.indices) {
    if (filteredResult[resultIndex] != null) {
      resultIndex++
      continue
    }
    val connectedUser = connectedUsers[connectedUserIndex]
    if (!filteredResult.contains(connectedUser)) {
      filteredResult[resultIndex] = connectedUser
      resultIndex++
    }
    connectedUserIndex++
  }
  // Fewer than three users come back when there are not enough candidates.
  return filteredResult.filterNotNull()
}

/**
 * Returns without showing anything if there is no local user yet.
 */
internal fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  val me = userManager.me.value ?: return
  val popupTitle = CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(
    decodeString(-1942098100, 1942100551, 44622768109231L.toInt()))), false)
  GotItComponentBuilder {
    // The link asks every other participant to follow; setHideOnLinkClick below closes the balloon
    // after the click.
    link(CodeWithMeCommonBundle.message(decodeString(-2133640723, 2133630966, 10391687208986L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }
    .withHeader(popupTitle)
    .showButton(false)
    .build(project) {
      setHideOnClickOutside(true)
      setShowCallout(false)
      setHideOnLinkClick(true)
    }
    .show(point, Balloon.Position.below)
}

/**
 * Left click toggles following: clicking the current lead stops following, and clicking anyone
 * else jumps to them and then starts following.
 */
internal fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  with(UserManager.getInstance(project)) {
    if (lead.value == user) {
      CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
      stopFollowingOrSync()
    }
    else {
      CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
      jumpTo(user)
      startFollowing(user)
    }
  }
}

/**
 * Right click opens that user's action group, with the data context taken from the component under
 * the click point.
 */
internal fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val group = createActionGroup(UserManager.getInstance(project), user)
  val title = CodeWithMeUsersGroup.getName(user)
  JBPopupFactory.getInstance()
    .createActionGroupPopup(title, group, DataManager.getInstance().getDataContext(point.originalComponent), null, false)
    .show(point)
}


/**
 * The local-user case is checked first, so the local user gets that tooltip even when it is also
 * the lead.
 */
internal fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel) = when {
  user.isMe() ->
    CodeWithMeCommonBundle.message(decodeString(1697112469, 1697109609, 31999203473531L.toInt()))
  lead == user -> CodeWithMeCommonBundle.message(decodeString(1697112470, -1697115185, 31999203473531L.toInt()))
  else -> CodeWithMeCommonBundle.message(decodeString(1697112471, -1697094926, 31999203473531L.toInt()))
}

/**
 * Example: three connected users give 3 in the old UI, and in the new UI 4 while a session is
 * enabled or 3 otherwise.
 */
internal fun getUserCountForUserPane(userManager: UserManager): Int {
  if (!ExperimentalUI.isNewUI()) return userManager.connectedUsers.size
  // the local user is counted only while a session is enabled
  if (!userManager.sessionEnabled.value) return userManager.connectedUsers.size
  return userManager.connectedUsers.size + 1
}

@NlsActions.ActionText
internal fun createMoreUsersIconText(moreUsers: Int): String {
  assert(moreUsers > 0) { decodeString(-1322793517, -1322802787, 43489516051513L.toInt()) }
  if (moreUsers > 9) return decodeString(-1322793520, 1322805556, 43489516051513L.toInt())
  return "$moreUsers"
}

// Packed string table of this file, unpacked once at class initialization
private val encryptedStrings: Array<String?> = unpackStrings()
/**
 * Per-index cache for decodeString; it is the same size as the packed table and each entry is
 * filled on first use.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(19)

/**
 * Reads two data segments in turn, each with its own starting key and first-entry length. Every
 * later entry in a segment is preceded by one char that gives its length. Each char is XORed with
 * the segment key and a mask that repeats every 7 positions. The loop stops after the second
 * segment is used up.
 */
private fun unpackStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(19)
  var count = 0
  var data = ""
  var key = 6
  var length = 16
  var start = 0
  var firstPart = true
  while (true) {
    val chars = data.substring(start, start + length).toCharArray()
    var i = 0
    do {
      // i % 7 means position 6 of each cycle takes packMask's default branch.
      chars[i] = (chars[i].code xor (key xor packMask(i % 7))).toChar()
      i++
    } while (i < chars.size)
    // count must stay below 19, the size of the array.
    strings[count++] = String(chars).intern()
    start += length
    if (start < data.length) {
      // each following entry is prefixed by its length
      length = data[start].code
      start++
    }
    else if (firstPart) {
      firstPart = false
      data = ""
      key = 34
      length = 11
      start = 0
    }
    else {
      break
    }
  }
  return strings
}

/**
 * Positions 0 to 5 have their own values; every other position uses the default.
 */
private fun packMask(position: Int): Int = when (position) {
  0 -> 79
  1 -> 34
  2 -> 84
  3 -> 50
  4 -> 33
  5 -> 107
  else -> 61
}

// Decodes an entry of the string table lazily and caches the result
private fun decodeString(id: Int, seed: Int, salt: Int): String {
  // The low 16 bits of id, salt and a fixed constant XORed together select the entry, so the
  // result must land within the 19 table slots.
  val index = (id xor salt xor 0x19e7) and 0xffff
  if (decodedStrings[index] == null) {
    val chars = encryptedStrings[index]!!.toCharArray()
    // The first char's low byte, mapped through substitution, gives the amount subtracted from
    // both keys.
    val shift = substitution(chars[0].code and 0xff)
    val mixed = seed xor salt
    // Even and odd chars use separate keys taken from the low and second bytes of seed xor salt;
    // after subtraction they wrap into 0..255, e.g. 10 minus 20 gives 246.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // After each char its key is rotated right by 3 within 8 bits and XORed with the decoded char,
    // so each output depends on the earlier chars of the same parity; e.g. key 1 rotates to 32.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Later calls for the same index return the cached string without decoding again.
    decodedStrings[index] = String(chars).intern()
  }
  return decodedStrings[index]!!
}

/**
 * Callers mask the input to 0..255; values 0 to 254 have their own entries and 255 takes the
 * default.
 */
private fun substitution(value: Int): Int = when (value) {
  0 -> 61
  1 -> 137
  2 -> 87
  3 -> 60
  4 -> 145
  5 -> 242
  6 -> 224
  7 -> 239
  8 -> 244
  9 -> 226
  10 -> 89
  11 -> 69
  12 -> 78
  13 -> 52
  14 -> 18
  15 -> 58
  16 -> 159
  17 -> 93
  18 -> 1
  19 -> 108
  20 -> 49
  21 -> 133
  22 -> 98
  23 -> 204
  24 -> 195
  25 -> 48
  26 -> 19
  27 -> 76
  28 -> 179
  29 -> 248
  30 -> 196
  31 -> 189
  32 -> 225
  33 -> 57
  34 -> 249
  35 -> 160
  36 -> 209
  37 -> 211
  38 -> 150
  39 -> 17
  40 -> 163
  41 -> 14
  42 -> 252
  43 -> 70
  44 -> 73
  45 -> 223
  46 -> 253
  47 -> 37
  48 -> 97
  49 -> 190
  50 -> 41
  51 -> 233
  52 -> 46
  53 -> 53
  54 -> 6
  55 -> 143
  56 -> 174
  57 -> 170
  58 -> 5
  59 -> 157
  60 -> 45
  61 -> 161
  62 -> 38
  63 -> 220
  64 -> 4
  65 -> 238
  66 -> 115
  67 -> 2
  68 -> 234
  69 -> 232
  70 -> 11
  71 -> 56
  72 -> 180
  73 -> 187
  74 -> 181
  75 -> 96
  76 -> 176
  77 -> 107
  78 -> 28
  79 -> 25
  80 -> 214
  81 -> 152
  82 -> 230
  83 -> 8
  84 -> 184
  85 -> 111
  86 -> 215
  87 -> 182
  88 -> 79
  89 -> 222
  90 -> 156
  91 -> 247
  92 -> 169
  93 -> 121
  94 -> 178
  95 -> 165
  96 -> 12
  97 -> 33
  98 -> 106
  99 -> 36
  100 -> 68
  101 -> 62
  102 -> 147
  103 -> 172
  104 -> 146
  105 -> 72
  106 -> 85
  107 -> 30
  108 -> 167
  109 -> 109
  110 -> 21
  111 -> 90
  112 -> 185
  113 -> 131
  114 -> 138
  115 -> 213
  116 -> 39
  117 -> 168
  118 -> 231
  119 -> 91
  120 -> 153
  121 -> 127
  122 -> 149
  123 -> 154
  124 -> 245
  125 -> 15
  126 -> 119
  127 -> 173
  128 -> 99
  129 -> 236
  130 -> 47
  131 -> 203
  132 -> 13
  133 -> 81
  134 -> 240
  135 -> 104
  136 -> 29
  137 -> 175
  138 -> 114
  139 -> 100
  140 -> 105
  141 -> 134
  142 -> 126
  143 -> 162
  144 -> 250
  145 -> 43
  146 -> 65
  147 -> 135
  148 -> 116
  149 -> 120
  150 -> 83
  151 -> 183
  152 -> 32
  153 -> 155
  154 -> 158
  155 -> 113
  156 -> 212
  157 -> 208
  158 -> 219
  159 -> 237
  160 -> 202
  161 -> 66
  162 -> 193
  163 -> 24
  164 -> 44
  165 -> 246
  166 -> 88
  167 -> 26
  168 -> 177
  169 -> 140
  170 -> 27
  171 -> 101
  172 -> 207
  173 -> 251
  174 -> 200
  175 -> 22
  176 -> 20
  177 -> 254
  178 -> 110
  179 -> 130
  180 -> 128
  181 -> 186
  182 -> 122
  183 -> 50
  184 -> 23
  185 -> 148
  186 -> 221
  187 -> 3
  188 -> 63
  189 -> 59
  190 -> 144
  191 -> 64
  192 -> 198
  193 -> 171
  194 -> 151
  195 -> 229
  196 -> 77
  197 -> 86
  198 -> 142
  199 -> 201
  200 -> 94
  201 -> 35
  202 -> 210
  203 -> 16
  204 -> 188
  205 -> 95
  206 -> 82
  207 -> 218
  208 -> 235
  209 -> 139
  210 -> 75
  211 -> 129
  212 -> 117
  213 -> 241
  214 -> 191
  215 -> 103
  216 -> 80
  217 -> 205
  218 -> 40
  219 -> 164
  220 -> 0
  221 -> 112
  222 -> 55
  223 -> 192
  224 -> 92
  225 -> 132
  226 -> 84
  227 -> 9
  228 -> 206
  229 -> 102
  230 -> 74
  231 -> 31
  232 -> 125
  233 -> 255
  234 -> 216
  235 -> 194
  236 -> 124
  237 -> 166
  238 -> 67
  239 -> 136
  240 -> 34
  241 -> 197
  242 -> 42
  243 -> 7
  244 -> 123
  245 -> 51
  246 -> 217
  247 -> 228
  248 -> 141
  249 -> 243
  250 -> 199
  251 -> 227
  252 -> 118
  253 -> 54
  254 -> 71
  else -> 10
}
