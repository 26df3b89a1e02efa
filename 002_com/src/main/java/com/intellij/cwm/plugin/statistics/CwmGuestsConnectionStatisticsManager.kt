/*
 * Reports a guest joining and leaving a shared project session to the usage-statistics collector
 * and to the lobby session client, then tells the project's CwmSessionStatisticsManager.
 * onGuestConnected captures the session id, the guest's wire, its transport info and the lobby
 * session client into fields, which onGuestDisconnected and the report methods read later, so
 * connect must run before disconnect for the same session. Both handlers compute their inputs on
 * the calling thread and report from a coroutine, where each report catches its own failures and
 * logs a warning. The static guardState gates whether transport info, client monikers and user
 * subjects are gathered and whether disconnects are reported at all.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.lobby.ClientMonikers
import com.intellij.cwm.plugin.common.lobby.LobbySessionClient
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.host.CwmHostProjectService
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.cwm.plugin.session.CwmSessionService
import com.intellij.cwm.plugin.session.LobbySessionState
import com.intellij.cwm.plugin.session.withRetries
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.m.mB
import com.jetbrains.codeWithMe.m.mO
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.y.H
import com.jetbrains.rd.platform.codeWithMe.y.j
import com.jetbrains.rd.platform.codeWithMe.y.m.c
import com.jetbrains.rd.platform.codeWithMe.y.m.m.z
import com.jetbrains.rd.platform.codeWithMe.y.p.Y
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.m.F
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CwmGuestsConnectionStatisticsManager(private val projectSession: ClientProjectSession, private val coroutineScope: CoroutineScope) : LifetimedService() {
  /**
   * Set at construction and overwritten once the connect reports finish, so the measured duration
   * starts after those reports rather than at service creation.
   */
  private var guestConnectedTimestamp = System.currentTimeMillis()
  private var wire: H? = null
  private var sessionId: String? = null
  private var sessionClient: LobbySessionClient? = null
  /**
   * Left null when guardState or wire is null at connect time; reportGuestConnectedFus then fails
   * on it and only logs a warning, and reportGuestDisconnectedLobby logs an error and skips the
   * lobby report.
   */
  var lastTransportInfo: z? = null

  fun onGuestConnected() {
    val connectionManager = CwmHostProjectService.getInstance(projectSession.project).getConnectionManager()

    val sessionService = CwmSessionService.getInstance(projectSession.project)
    sessionId = sessionService.getSessionId()
    // Resolves this client's endpoint through the F connection manager; the cast throws if the
    // connection manager is any other type.
    val endpoint = (connectionManager as F).m().m(projectSession.clientId)
    wire = endpoint.m().m()

    lastTransportInfo = if (guardState != null && wire != null)
      wire!!.m()
    else null

    // The safe casts yield null when the session state is not a LobbySessionState or has no lobby
    // connection, which disables both lobby reports for this guest.
    sessionClient = (sessionService.getSessionState() as? LobbySessionState)?.getLobbyConnection()?.getSessionClient()
    if (sessionClient == null) {
      // A missing lobby client is logged as an error only outside source runs; the lobby methods
      // repeat this check before every report.
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(1133755500 - 16922, -1133755500 - -18944, 77312572574353L.toInt()))
      }
    }

    // Both reports run on the IO dispatcher, FUS first; because reportGuestConnectedFus catches
    // every Throwable, a failure there never stops the lobby report.
    coroutineScope.launch(Dispatchers.IO) {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(connectionManager)

      guestConnectedTimestamp = System.currentTimeMillis()

      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }

    // When the configuration provides no guard state, the shared flag is set to a non-null empty
    // value, which opens every guardState != null check in this class.
    if (LobbyServerConfiguration.getGuardState() == null) {
      guardState = ""
    }
  }

  fun onGuestDisconnected() {
    val connectionManager = CwmHostProjectService.getInstance(projectSession.project).getConnectionManager()
    // Throws if onGuestConnected never ran for this instance, since wire is only assigned there.
    val wire = wire!!
    // The close reason depends only on whether the wire's m() value is a j; any other value,
    // including null, selects the second string.
    val isAuthorized = (wire.m().value as? j) != null
    val closeReason = if (isAuthorized) decryptString(1731172560 + 9577, 1731172560 + 21435, 55192893525755L.toInt())
    else decryptString(1731172560 + 9582, -1731172560 - 24595, 55192893525755L.toInt())

    // Duration and guest count are taken now, before the coroutine starts, so they reflect the
    // moment of disconnection rather than when the reports run.
    val disconnectionTime = System.currentTimeMillis()
    val clientConnectionDurationInMillis = disconnectionTime - guestConnectedTimestamp
    val guestsCount = projectSession.project.service<CwmSessionStatisticsManager>().currentGuestsCount
    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    // Copied into a local so the coroutine captures a stable non-null value after the check below.
    val sessionId = sessionId
    // With no guard state, the handler returns silently, skipping both reports and the
    // guestDisconnected call.
    guardState ?: return

    if (sessionId == null) {
      logger.error(decryptString(1731172560 + 9583, 1731172560 + 12035, 55192893525755L.toInt()))
      return
    }

    // The lobby is reported before FUS, and guestDisconnected is called only after both report
    // calls return.
    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(connectionManager as F, clientConnectionDurationInMillis, closeReason)
      reportGuestDisconnectedFus(clientConnectionDurationInMillis, guestsCount, user, sessionId)

      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  private fun reportGuestConnectedFus() {
    try {
      val guests = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size

      val permissionManager = CwmSharedPermissionManager.getInstance(projectSession.project)
      val permissions = permissionManager.getClientPermissionModel(projectSession).toStatisticsData()

      val sessionId = CwmSessionService.getInstance(projectSession.project).getSessionId()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId!!,
        projectSession.clientId,
        guests,
        permissions,
        lastTransportInfo!!.m(),
        UnattendedHostManager.getInstance().isUnattendedMode
      )
    }
    catch (e: Throwable) {
      logger.warn(decryptString(-2139717750 - 5423, 2139717750 + 2832, 41848006105750L.toInt()) + e.message, e)
    }
  }

  private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, sessionId: String) {
    try {
      // Integer division truncates toward zero: 179999 ms becomes 179 s and then 2 minutes, so
      // sessions under a minute report 0.
      val guestDurationSessionInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId,
                                                                                         ClientId(user.userId.clientIdValue),
                                                                                         currentGuests,
                                                                                         guestDurationSessionInMinutes)
    }
    catch (e: Throwable) {
      logger.warn(decryptString(-1836946050 - 56906, 1836946050 + 41454, 81065049735160L.toInt()) + e.message, e)
    }
  }

  private suspend fun reportGuestConnectedLobby(connectionManager: F) {
    try {
      // Re-resolves the endpoint chain from the connection manager rather than using the stored
      // wire, and reads its current transport info.
      val session = connectionManager.m()
      val endpoint = session.m(projectSession.clientId)
      val encryptable = endpoint.m()
      val endpointWire = encryptable.m()

      val transportInfo = endpointWire.m()
      if (transportInfo == null) {
        logger.error(decryptString(-1860014370 - 9393, -1860014370 - -2407, 97506207595237L.toInt()))
        return
      }

      // Any step of this cast chain that does not match yields null, which makes both moniker and
      // subject null below.
      val authTokenSource = (endpointWire as? Y)?.m()?.y() as? mO

      val connectedClientMoniker = if (guardState != null) authTokenSource?.let { ClientMonikers.getMoniker(it) } else null
      val userSubject = if (guardState != null) authTokenSource?.a() else null

      // The security strategy is looked up per transport info, and its p() value is sent as the
      // anonymized install id.
      val securityStrategy = connectionManager.m(transportInfo)

      onClientConnectedLobby(transportInfo.m(), securityStrategy.p(), connectedClientMoniker, userSubject)
    }
    catch (t: Throwable) {
      logger.warn(decryptString(-1860014370 - 9392, -1860014370 - 1072, 97506207595237L.toInt()) + t.message, t)
    }
  }

  private suspend fun reportGuestDisconnectedLobby(connectionManager: F, clientConnectionDurationInMillis: Long, disconnectReason: String) {
    try {
      val transportInfo = lastTransportInfo ?: run {
        logger.error(decryptString(2047182330 + 42587, 2047182330 + 47255, 61690863000722L.toInt()))
        return
      }

      // Unlike the connect report, this reads the wire stored at connect time.
      val authTokenSource = (wire as? Y)?.m()?.y() as? mO

      val disconnectedClientMoniker = if (guardState != null) authTokenSource?.let { ClientMonikers.getMoniker(it) } else null
      val disconnectedUserSubject = if (guardState != null) authTokenSource?.a() else null

      val securityStrategy = connectionManager.m(transportInfo)

      onClientDisconnectedLobby(transportInfo.m(), securityStrategy.p(), clientConnectionDurationInMillis, disconnectedClientMoniker, disconnectReason, disconnectedUserSubject)
    }
    catch (t: Throwable) {
      logger.warn(decryptString(2047182330 + 42586, 2047182330 + 59881, 61690863000722L.toInt()) + t.message, t)
    }
  }

  private suspend fun onClientConnectedLobby(transportType: c,
                                             clientAnonymizedInstallId: String,
                                             connectedClientMoniker: String?,
                                             connectedUserSubject: String?) {
    // Reporting is skipped when no lobby client was captured in onGuestConnected.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(-709612980 - -44077, 709612980 - 47195, 134252797322934L.toInt()))
      }
      return
    }

    // The lobby call is wrapped in withRetries with arguments 2.0 and 3; sessionClient was checked
    // non-null just above.
    withRetries(2.0, 3) {
      sessionClient!!.onClientConnected(
        toCodeWithMeTransport(transportType),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject)
    }
  }

  private suspend fun onClientDisconnectedLobby(transportType: c,
                                                clientAnonymizedInstallId: String,
                                                clientConnectionDurationInMillis: Long,
                                                disconnectedClientMoniker: String?,
                                                disconnectReason: String,
                                                disconnectedUserSubject: String?) {
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) {
        logger.error(decryptString(200537100 - 52061, 200537100 - 49088, 136519629969505L.toInt()))
      }
      return
    }

    // Uses the same withRetries arguments as the connect report.
    withRetries(2.0, 3) {
      sessionClient!!.onClientDisconnected(
        toCodeWithMeTransport(transportType),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject)
    }
  }

  companion object {
    @JvmStatic
    var guardState: String? = ""

    // Substitution table selected by the first character of an encrypted string
    private val STRING_SHIFTS = intArrayOf(
      181, 149, 243, 6, 4, 218, 244, 154, 113, 123,
      161, 190, 11, 10, 189, 101, 3, 59, 31, 197,
      227, 92, 85, 40, 100, 241, 55, 81, 128, 82,
      60, 179, 130, 202, 157, 25, 72, 0, 95, 8,
      229, 201, 9, 156, 153, 138, 56, 73, 84, 35,
      140, 206, 53, 63, 205, 33, 252, 216, 47, 171,
      88, 79, 237, 228, 170, 233, 24, 27, 148, 118,
      238, 249, 93, 246, 32, 58, 103, 225, 17, 112,
      186, 219, 158, 162, 152, 142, 136, 185, 74, 155,
      108, 215, 87, 52, 69, 76, 90, 29, 232, 110,
      150, 173, 184, 240, 106, 18, 135, 30, 22, 37,
      50, 7, 133, 195, 45, 54, 97, 204, 164, 109,
      208, 20, 36, 21, 210, 222, 14, 213, 39, 28,
      223, 203, 211, 183, 144, 107, 96, 174, 129, 194,
      168, 13, 23, 134, 42, 160, 192, 167, 117, 137,
      165, 5, 2, 131, 122, 44, 198, 12, 200, 151,
      177, 86, 146, 62, 105, 71, 120, 115, 220, 239,
      172, 80, 66, 91, 61, 254, 116, 102, 207, 19,
      34, 143, 104, 125, 89, 15, 224, 175, 188, 141,
      214, 250, 46, 26, 67, 38, 182, 247, 83, 217,
      70, 132, 255, 75, 78, 145, 242, 159, 196, 121,
      94, 127, 139, 234, 235, 16, 64, 231, 77, 48,
      99, 245, 163, 124, 226, 166, 41, 209, 169, 199,
      43, 248, 57, 98, 193, 114, 126, 230, 180, 178,
      51, 236, 119, 191, 251, 68, 147, 187, 49, 1,
      253, 212, 111, 221, 176, 65
    )

    /**
     * Seven values applied cyclically by decodeBlock, index 7 reusing the first.
     */
    private val BLOCK_MASKS = intArrayOf(116, 115, 50, 108, 64, 82, 35)

    /**
     * Filled once when the companion initializes; decryptString reads entries from it by index.
     */
    private val encryptedStrings: Array<String?> = readEncryptedStrings()
    /**
     * Cache of decoded entries, sized to match the 17-slot encrypted table and filled lazily by
     * decryptString.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)

    private val logger = logger<CwmGuestsConnectionStatisticsManager>()

    /**
     * The when has no else branch, so it compiles only while these five cases cover every value of
     * c; each maps to the mB constant of the same name.
     */
    private fun toCodeWithMeTransport(transportType: c): mB =
      when (transportType) {
        c.WsRelay -> mB.WsRelay
        c.TurnRelayQuic -> mB.TurnRelayQuic
        c.Peer2PeerQuic -> mB.Peer2PeerQuic
        c.DirectTcp -> mB.DirectTcp
        c.Unknown -> mB.Unknown
      }

    // Splits the two length-prefixed data blocks into the encrypted string table
    private fun readEncryptedStrings(): Array<String?> {
      // Holds 17 entries, the same count as the decryptedStrings cache that decryptString indexes.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      var blockLength = 14
      // Starts at -1 because the loop increments first; on later entries that increment steps over
      // the length character read below.
      var offset = -1
      var blockKey = 12
      var lastPass = false
      while (true) {
        offset++
        strings[count++] = decodeBlock(data.substring(offset, offset + blockLength), blockKey)
        offset += blockLength
        if (offset < dataLength) {
          // The character after each entry gives the next entry's length as its char code.
          blockLength = data[offset].code
          continue
        }
        // The loop ends only after the second data block is consumed, switching data, first length
        // and key exactly once.
        if (lastPass) {
          return strings
        }
        data = ""
        dataLength = data.length
        // The second block's first entry is 'G'.code, that is 71 characters long, and is decoded
        // with key 28 instead of 12.
        blockLength = 'G'.code
        offset = -1
        blockKey = 28
        lastPass = true
      }
    }

    private fun decodeBlock(block: String, blockKey: Int): String {
      val chars = block.toCharArray()
      var index = 0
      do {
        // Each character is XORed with the block key combined with BLOCK_MASKS[index % 7], so
        // character 8 uses the same mask as character 1.
        chars[index] = (chars[index].code xor (blockKey xor BLOCK_MASKS[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }

    // Decrypts an entry of the encrypted string table once and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id xor key xor the constant are kept; the result must fall within
      // 0 to 16 to index the tables.
      val index = (id xor key xor 0xffffb0c1.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encrypted character's low byte picks the shift, so entries starting with
        // different characters use different shifts.
        val shift = STRING_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed xor key minus the shift, wrapped into 0 to 255: a low byte of 10
        // with shift 30 gives -20, then 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of seed xor key, wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is XORed with the decoded character, so
            // a key of 1 rotates to 32 before the XOR; each character's key thus depends on the
            // previous decoded character of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached and interned, so later calls with the same index skip decoding and return the
        // same instance.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
