/*
 * Starts host-side session handling when a project opens, driven by values fetched through a
 * reflective lookup. The companion keeps a table of encoded strings that decrypt turns into text
 * on demand and caches; execute takes its key names, log texts and error texts from it. Because of
 * a shared flag, execute does its work at most once per process. It may start listening on a port,
 * or, when a file path is given, remove that file, wait for the lobby configuration to settle and
 * write a session join link into it. Failures are logged, not rethrown.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.session.HostSessionManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectionCache
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import kotlinx.coroutines.flow.first
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.writeText

class RdServerOnProjectOpen : ProjectActivity {
  companion object {
    /**
     * Seeds: the low 32 bits of INIT_KEY decode the property-name fields below, and those of
     * EXECUTE_KEY decode the strings in execute; EXECUTE_KEY also goes to ReflectionCache.method.
     */
    private const val INIT_KEY = 51862877577258L
    private const val EXECUTE_KEY = 100839791773160L

    /**
     * Seven masks, applied by character position modulo 7 in decodeSegments.
     */
    private val SEGMENT_MASKS = intArrayOf(94, 87, 84, 114, 21, 67, 118)

    /**
     * decrypt indexes this by the low byte of an entry's first char to get a shift; every entry
     * lies in 0..255.
     */
    private val KEY_TABLE = intArrayOf(
      37, 75, 40, 191, 179, 72, 142, 149, 209, 108, 8, 139, 102, 243, 188, 255,
      19, 115, 155, 157, 43, 210, 204, 245, 98, 184, 161, 211, 152, 111, 26, 36,
      126, 89, 250, 65, 216, 234, 34, 122, 45, 127, 38, 195, 145, 51, 16, 143,
      60, 174, 233, 138, 113, 198, 156, 165, 222, 219, 87, 205, 3, 254, 95, 236,
      94, 231, 49, 61, 144, 201, 117, 214, 249, 253, 140, 5, 178, 213, 146, 248,
      63, 173, 71, 99, 203, 100, 81, 153, 90, 206, 162, 93, 132, 135, 62, 230,
      1, 238, 79, 56, 187, 83, 23, 55, 21, 124, 235, 15, 68, 194, 32, 41,
      134, 85, 182, 112, 207, 73, 97, 237, 82, 35, 181, 64, 22, 110, 54, 53,
      241, 172, 133, 120, 150, 114, 130, 186, 193, 240, 33, 223, 125, 167, 128, 67,
      91, 105, 215, 199, 20, 11, 239, 48, 169, 39, 224, 17, 119, 57, 6, 121,
      170, 164, 80, 185, 151, 141, 246, 200, 137, 183, 70, 14, 2, 25, 176, 242,
      154, 247, 74, 58, 166, 103, 131, 226, 197, 96, 168, 171, 227, 12, 244, 232,
      18, 10, 208, 46, 30, 229, 9, 13, 109, 78, 123, 225, 42, 47, 86, 84,
      160, 59, 92, 24, 190, 163, 101, 202, 217, 28, 104, 136, 116, 66, 107, 4,
      50, 29, 148, 175, 69, 27, 192, 212, 218, 220, 44, 252, 251, 106, 52, 147,
      221, 228, 88, 159, 177, 76, 31, 118, 196, 77, 180, 0, 7, 129, 158, 189
    )

    /**
     * Companion properties initialize top to bottom, so this and decryptedStrings must stay above
     * the fields that call decrypt, or those calls would find them still null.
     */
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    private val decryptedStrings = arrayOfNulls<String>(38)

    @JvmField
    val listenOnProjectOpenPortProperty: String = decrypt(-1147495834, -1147476869, INIT_KEY.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decrypt(-1147495839, 1147483847, INIT_KEY.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty: String =
      decrypt(-1147495840, 1147474252, INIT_KEY.toInt())
    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * Lives in the companion, so it is shared by every project and instance.
     */
    private val initiatedListening = AtomicBoolean(false)

    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      // decodeSegments returns the next free index, so the second call appends after the first
      // call's entries.
      val count = decodeSegments("", 43, 61, strings, 0)
      decodeSegments("", 28, 52, strings, count)
      return strings
    }

    // Each segment is prefixed by its length; the first segment's length is passed in.
    private fun decodeSegments(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Each char is XORed with key xor SEGMENT_MASKS[j % 7]. After a segment ends, the char at
      // the new offset gives the next segment's length and is skipped. Decoding stops once offset
      // reaches the end of data.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor SEGMENT_MASKS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) return count
        length = data[offset].code
        offset++
      }
    }

    // Decodes one entry of the encoded string table and caches the result.
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index xor seed xor a constant, so it is in 0..65535. A
      // cached entry returns at once, so each slot is decoded only once.
      val slot = (index xor seed xor 0xffffba6f.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      // Low byte of key xor seed, minus the shift, wrapped into 0..255. Example: low byte 10 and
      // shift 40 give -30, which becomes 226.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and then XORs in the decoded char. Each key therefore
          // depends on every earlier decoded char of the same parity. Example: key 1 rotates to
          // 32.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned, so repeated lookups return one shared instance.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }

    private fun lookupString(name: String): String? {
      // The target method is resolved through ReflectionCache and invoked statically, with name
      // wrapped by ReflectionCache.args.
      val method = ReflectionCache.method(-4317813554658405902L, EXECUTE_KEY)
      try {
        return method.invoke(null, *ReflectionCache.args(name)) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwraps the reflective wrapper so callers see the real exception, which lands in
        // execute's catch.
        throw e.targetException
      }
    }
  }

  override suspend fun execute(project: Project) {
    // Seed for every decrypt call in this method.
    val seed = EXECUTE_KEY.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable) return
      // getAndSet marks the work as started before anything else runs, so a later failure still
      // blocks reruns for other projects.
      if (initiatedListening.getAndSet(true)) return

      // Installs the IDE logger factory on the rd Statics stack before any session is created.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull gives null for a missing or non-numeric value, and then no listening starts.
      val port = lookupString(decrypt(1745328120 + (-6257 and 0xFFFF), -1745328120 - (-29592 and 0xFFFF), seed))
        ?.toIntOrNull()
      val interfaceString = lookupString(decrypt(1745328120 + (-6258 and 0xFFFF), 1745328120 + 28707, seed))
      val sourceInterfaceFile = lookupString(
        decrypt(1745328120 + (-6259 and 0xFFFF), 1745328120 + (-25415 and 0xFFFF), seed))
        ?.let { Path.of(it).toAbsolutePath() }
      // A port and a file path must not both be set; this exception is caught below and only
      // logged.
      if (port != null && sourceInterfaceFile != null) {
        throw IllegalStateException(
          decrypt(1745328120 + (-6260 and 0xFFFF), -1745328120 - (-11749 and 0xFFFF), seed))
      }

      if (port != null) {
        logger.info(decrypt(1745328120 + (-6261 and 0xFFFF), 1745328120 + (-26438 and 0xFFFF), seed) + port
                    + decrypt(1745328120 + (-6262 and 0xFFFF), 1745328120 + (-15543 and 0xFFFF), seed) + interfaceString)
        // If no interface is given, it falls back to a decoded default interface string.
        HostSessionManager.Companion.getInstance(project).startListening(
          interfaceString ?: decrypt(1745328120 + (-6263 and 0xFFFF), 1745328120 + (-18741 and 0xFFFF), seed), port)
      }

      // Without a path, only the listening branch above applies.
      if (sourceInterfaceFile == null) return

      logger.info(decrypt(1745328120 + (-6264 and 0xFFFF), 1745328120 + (-29387 and 0xFFFF), seed) + sourceInterfaceFile)
      val exists = sourceInterfaceFile.exists()

      // move an existing file aside into a temp file in the same directory and delete it
      if (exists) {
        logger.info(sourceInterfaceFile.toString()
                    + decrypt(1745328120 + (-6249 and 0xFFFF), 1745328120 + (-31905 and 0xFFFF), seed))
        // The temp file is created in the same directory, so the move stays on one file system.
        // createTempFile already creates the target, which is why the move needs REPLACE_EXISTING.
        val removeFile = Files.createTempFile(sourceInterfaceFile.parent, "",
                                              decrypt(1745328120 + (-6250 and 0xFFFF), 1745328120 + (-8232 and 0xFFFF), seed))
          .toAbsolutePath()
        Files.move(sourceInterfaceFile, removeFile, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decrypt(1745328120 + (-6253 and 0xFFFF), 1745328120 + (-28039 and 0xFFFF), seed) + sourceInterfaceFile
                    + decrypt(1745328120 + (-6254 and 0xFFFF), 1745328120 + (-27219 and 0xFFFF), seed) + removeFile)
        // Deleting the moved copy leaves the original path free for the link written below.
        Files.delete(removeFile)
        logger.info(decrypt(1745328120 + (-6255 and 0xFFFF), 1745328120 + (-6458 and 0xFFFF), seed) + removeFile)
      }

      // Suspends until the settings flow emits something other than Loading.
      val lobbyServerConfiguration = service<CodeWithMeSystemSettings>().currentConfig
        .first { it !is LobbyServerConfiguration.Loading }

      // Disabled and Enterprise abort with an exception; only Public leads to a link being
      // written.
      if (lobbyServerConfiguration == LobbyServerConfiguration.Disabled) {
        throw IllegalStateException(
          decrypt(1745328120 + (-6243 and 0xFFFF), 1745328120 + (-31655 and 0xFFFF), seed))
      }
      else if (lobbyServerConfiguration is LobbyServerConfiguration.Enterprise) {
        throw IllegalStateException(
          decrypt(1745328120 + (-6244 and 0xFFFF), -1745328120 - (-21854 and 0xFFFF), seed))
      }
      else if (lobbyServerConfiguration is LobbyServerConfiguration.Public) {
        // editable lobby URL still at its default value
        if (lobbyServerConfiguration.url.isEditable
            && lobbyServerConfiguration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error(decrypt(1745328120 + (-6245 and 0xFFFF), -1745328120 - (-13397 and 0xFFFF), seed))

          // Stores a decoded URL in the properties component. serverURL below is still read from
          // the configuration object captured above.
          service<CodeWithMeSystemSettings>()
            .setLobbyUrlToPropertiesComponent(
              URL(decrypt(1745328120 + (-6233 and 0xFFFF), -1745328120 - (-22435 and 0xFFFF), seed)))
        }

        val serverURL = lobbyServerConfiguration.url.serverURL
        logger.info(decrypt(1745328120 + (-6235 and 0xFFFF), 1745328120 + (-14670 and 0xFFFF), seed) + serverURL)

        // wait up to a minute for the session join link
        val sessionJoinLink = HostSessionManager.Companion.getInstance(project).requestJoinLink()
          .toCompletableFuture().get(1, TimeUnit.MINUTES)
        // This line runs only if the join link arrived within the minute. A timeout or a failed
        // future throws from get and goes to the outer catch.
        logger.info(decrypt(1745328120 + (-6236 and 0xFFFF), -1745328120 - (-16693 and 0xFFFF), seed) + sessionJoinLink
                    + decrypt(1745328120 + (-6237 and 0xFFFF), -1745328120 - (-25338 and 0xFFFF), seed) + sourceInterfaceFile)

        // kotlin.io writeText writes UTF-8 and creates or truncates the file, so the file holds
        // just the link.
        sourceInterfaceFile.writeText(sessionJoinLink.toString())
        logger.info(decrypt(1745328120 + (-6239 and 0xFFFF), 1745328120 + (-31694 and 0xFFFF), seed) + sessionJoinLink
                    + decrypt(1745328120 + (-6240 and 0xFFFF), 1745328120 + (-10546 and 0xFFFF), seed) + sourceInterfaceFile)
      }
      else if (lobbyServerConfiguration == LobbyServerConfiguration.Loading) {
        throw IllegalStateException(
          decrypt(1745328120 + (-6234 and 0xFFFF), 1745328120 + (-29117 and 0xFFFF), seed))
      }
      else {
        throw NoWhenBranchMatchedException()
      }
    }
    catch (e: Throwable) {
      // Catches everything, including the exceptions thrown above, and logs the message with the
      // stack trace. execute then returns normally.
      Logger.getInstance(this.javaClass)
        .error(decrypt(1745328120 + (-6225 and 0xFFFF), -1745328120 - (-24349 and 0xFFFF), seed) + e.message, e)
    }
  }
}
