/*
 * Finds the public mapped address of a datagram socket by sending STUN binding requests to one or
 * more servers and reading the mapped address from their replies. getStunnedAddress starts one
 * pinging thread per server through maintainStunServerConnection, all tied to one nested lifetime,
 * and waits until any server's reply completes a shared future or the timeout runs out.
 * addStunPacketsHandler accepts only packets from one server's address, decodes them and passes
 * the mapped address back to complete that server's future. Log text and thread names come from a
 * string table built when the object is initialized and decoded lazily by decodeString.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

object StunConnector {
  /**
   * Masks applied by xorChunk at each character position, repeating every seven characters, on top
   * of the chunk key.
   */
  private val chunkMasks = intArrayOf(33, 35, 41, 56, 125, 95, 14)

  /**
   * Table indexed by the low byte of an entry's first character; the value found is subtracted
   * from both starting keys in decodeString.
   */
  private val decodeShifts = intArrayOf(
    138, 230, 89, 193, 13, 198, 7, 41, 15, 232,
    30, 2, 43, 209, 23, 254, 157, 18, 195, 38,
    60, 70, 206, 242, 139, 95, 169, 221, 104, 110,
    69, 219, 115, 183, 225, 233, 251, 83, 240, 226,
    79, 227, 135, 185, 21, 171, 97, 216, 231, 130,
    4, 168, 120, 84, 14, 218, 106, 178, 210, 55,
    247, 81, 164, 160, 202, 223, 123, 128, 72, 255,
    88, 144, 74, 64, 113, 8, 246, 241, 127, 107,
    117, 16, 116, 103, 154, 40, 10, 1, 27, 126,
    91, 65, 208, 73, 150, 62, 94, 141, 211, 140,
    188, 85, 108, 59, 58, 109, 19, 244, 39, 42,
    222, 187, 172, 75, 35, 179, 143, 125, 132, 61,
    235, 180, 11, 214, 213, 162, 237, 54, 66, 217,
    37, 48, 31, 0, 28, 252, 181, 122, 142, 170,
    118, 234, 17, 121, 239, 186, 163, 129, 63, 155,
    12, 47, 147, 134, 119, 20, 52, 165, 250, 9,
    145, 36, 105, 158, 124, 67, 78, 228, 192, 238,
    131, 86, 161, 87, 33, 22, 203, 102, 207, 159,
    6, 45, 148, 224, 29, 100, 249, 151, 114, 236,
    243, 90, 197, 205, 253, 196, 92, 174, 133, 50,
    136, 189, 149, 245, 167, 156, 34, 194, 190, 146,
    77, 204, 93, 5, 26, 53, 229, 99, 76, 112,
    152, 25, 98, 24, 3, 176, 68, 191, 46, 212,
    215, 57, 51, 175, 96, 71, 248, 44, 220, 137,
    184, 32, 56, 111, 153, 173, 177, 49, 82, 101,
    199, 182, 201, 80, 200, 166,
  )

  /**
   * Initializers run in declaration order, so chunkMasks has to be declared above this line
   * because readEncodedStrings uses it while this value is being built.
   */
  private val encodedStrings: Array<String?> = readEncodedStrings()

  /**
   * Per-index cache for decodeString, the same size as the encoded table.
   */
  private val decodedStrings = arrayOfNulls<String>(38)

  private val logger: Logger = Logger.getInstance(javaClass)

  /**
   * Shared by every connection and used only to encode the binding request.
   */
  private val stunStack = StunStack()

  /**
   * The returned future is completed only by the packet handler, with the first reply's address.
   * Later replies call complete again, which has no effect. If the thread fails before any reply,
   * the future stays incomplete.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    val key = 117222925263526L
    val result = CompletableFuture<InetSocketAddress>()

    // The same text is used as the prefix of this thread's log lines.
    val threadName = decodeString(382855470 - 23261, 382855470 - 26469, key.toInt()) + socket.localAddress

    val stunThread = thread(isDaemon = true, name = threadName) {
      val threadKey = 109299228039464L
      try {
        logger.info(decodeString(900281808, 900281617, threadKey.toInt()) + stunTurnUrl)
        // The host is resolved on the worker thread, so a slow lookup does not block the caller. A
        // lookup failure goes to the Throwable catch and is logged as an error.
        val socketAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // The lifetime is checked again after resolving, because the lookup can take long enough
        // for the caller to give up.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decodeString(900281815, 900271516, threadKey.toInt()))
          return@thread
        }

        // The handler is registered before the first send, so a fast reply to the first ping is
        // not missed.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { inetAddress ->
          result.complete(inetAddress)
        }

        // The request is encoded once and the same bytes are resent on every ping.
        val bindingRequestBytes = TurnRequestCreator.create(decodeString(900281814, -900288661, threadKey.toInt())) { _ ->
          MessageFactory.createBindingRequest().apply {
            putAttribute(AttributeFactory.createChangeRequestAttribute())
          }!!
        }.encode(stunStack)
        // Thread.interrupted also clears the flag. After termination, the loop exits at the next
        // check, which comes after at most one pingDelay of sleep.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(900281813, 900274281, threadKey.toInt()) + stunTurnUrl.protocol.name +
                         decodeString(900281812, -900295887, threadKey.toInt()) + socket.localAddress +
                         decodeString(900281803, 900296654, threadKey.toInt()) + socketAddress)
          }

          // A failed send is logged only at debug level and skips that single ping. The loop keeps
          // retrying.
          try {
            socket.send(bindingRequestBytes!!, socketAddress)
          }
          catch (t: Throwable) {
            logger.debug(decodeString(900281802, 900293602, threadKey.toInt()) + stunTurnUrl.protocol.name +
                         decodeString(900281801, -900279482, threadKey.toInt()) + socket.localAddress +
                         decodeString(900281800, 900284586, threadKey.toInt()) + socketAddress +
                         decodeString(900281807, -900289215, threadKey.toInt()) + t.message, t)
          }

          // An interrupt during the sleep jumps to the InterruptedException catch and ends the
          // thread with only a trace message.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace(threadName + decodeString(900281806, -900279114, threadKey.toInt()))
        }
      }
      catch (t: Throwable) {
        logger.error(threadName + decodeString(900281805, -900296662, threadKey.toInt()) + t.message, t)
      }
    }

    // The owner of the lifetime waits for this thread to finish, so no pings are sent after
    // termination.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(stunThread)
    }

    return result
  }

  /**
   * @return stunned address that is used together with a specified socket
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val key = 130291203248517L
    // Completed either by the first server that answers or with null by the allOf handler. Any
    // completion after the first is ignored.
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()
    val arguments = MethodResolver.arguments()
    // The start time is a Long returned by a method that MethodResolver finds and this code
    // invokes reflectively. It is used only to log how long the first reply took.
    val method: Method = MethodResolver.findMethod(1155546532438398484L, key)
    val getStunnedAddressStartTime = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // The reflective wrapper is removed, so callers see the exception that the invoked method
      // threw.
      throw e.targetException
    }

    // This lifetime owns every ping thread and packet handler started below. The finally block
    // ends it, so they all stop on success, on timeout or on cancellation.
    val keepAliveLifetimeDefinition = lifetime.createNested()
    try {
      val keepAliveLifetime = keepAliveLifetimeDefinition.lifetime
      // the first server that responds completes the result
      val stunnedAddressFutures = mutableListOf<CompletableFuture<InetSocketAddress>>()

      for (stunServer in servers) {
        logger.debug { decodeString(-924615312, -924647292, key.toInt()) + stunServer }

        maintainStunServerConnection(keepAliveLifetime, socket, stunServer).whenComplete { stunnedAddress, throwable ->
          val completionKey = 98244311214402L
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(1229260200, 1229266768, completionKey.toInt()) + stunnedAddress)
          }

          // A failed server only logs and does not complete the shared future. The allOf handler
          // covers the case where no server succeeds.
          if (throwable != null) {
            logger.error(decodeString(1229260203, -1229265930, completionKey.toInt()) + stunServer, throwable)
            return@whenComplete
          }
          else {
            val completionArguments = MethodResolver.arguments()
            val completionMethod: Method = MethodResolver.findMethod(7552110340042567379L, completionKey)
            val endTime = try {
              completionMethod.invoke(null, *completionArguments) as Long
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
            logger.info(decodeString(1229260202, 1229278794, completionKey.toInt()) + stunnedAddress +
                        decodeString(1229260205, 1229281454, completionKey.toInt()) + stunServer +
                        decodeString(1229260204, -1229284590, completionKey.toInt()) + (endTime - getStunnedAddressStartTime) +
                        decodeString(1229260207, -1229264515, completionKey.toInt()))
          }

          // First wins: with two servers replying in turn, the second complete call returns false
          // and the first address is kept.
          firstRespondedServerFuture.complete(stunnedAddress)
        }.let { future ->
          stunnedAddressFutures.add(future)
        }
      }

      // allOf completes only after every future in the list has completed, and it fails if any of
      // them failed. If a server had already answered, the null passed here is ignored.
      CompletableFuture.allOf(*stunnedAddressFutures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          // once all connections are done and one of them failed, complete without an address
          firstRespondedServerFuture.complete(null)
        }
      }

      // With the default 4 s timeout, the wait is cancelled after 4 s and the
      // TimeoutCancellationException is turned into null.
      return try {
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(-924615311, -924618818, key.toInt()) + Formats.formatDuration(timeout))
        null
      }.also {
        // This runs for both kinds of null, timeout and all servers failing.
        if (it == null) {
          logger.info(decodeString(-924615298, 924633087, key.toInt()) + servers)
        }
      }
    }
    finally {
      keepAliveLifetimeDefinition.terminate()
    }
  }

  /**
   * Only packets whose source matches the freshly resolved server address reach the callback, so
   * replies from different servers on one socket stay apart.
   */
  private fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    val socketAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    // Belongs to this one handler. It makes the first reply log at info level and later replies
    // only at trace level.
    var loggedMappedAddress = false
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, socketAddress) handler@{ packetBytes ->
      val key = 13176399159768L
      // A packet that cannot be decoded is logged and dropped, and the server's future is left
      // open.
      val message = try {
        val message = Message.decode(packetBytes, 0, packetBytes.size)
        message!!
      }
      catch (e: StunException) {
        logger.warn(decodeString(-560526069, -560499484, key.toInt()), e)
        return@handler
      }

      val mappedAddressAttribute = message.getAttribute(Attribute.MAPPED_ADDRESS)
      val foundAddress = (mappedAddressAttribute as? MappedAddressAttribute)?.address

      // MAPPED-ADDRESS is used when present. Otherwise TurnAttributeCollector extracts the address
      // from the message.
      val resultingAddress = foundAddress ?: TurnAttributeCollector.getMappedAddress(message)

      val resolvedAddress = InetSocketAddress(resultingAddress.address, resultingAddress.port)
      if (loggedMappedAddress) {
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(-560526070, -560525438, key.toInt()) + stunTurnUrl.protocol.name +
                       decodeString(-560526071, -560510041, key.toInt()) + resolvedAddress)
        }
      }
      else { // log only first stun message
        logger.info(decodeString(-560526072, 560509462, key.toInt()) + stunTurnUrl.protocol.name +
                    decodeString(-560526065, 560499227, key.toInt()) + resolvedAddress)
        loggedMappedAddress = true
      }

      // Called for every reply, but result.complete in maintainStunServerConnection keeps only the
      // first address.
      handler(resolvedAddress)
    }
  }

  // builds the encoded string table from two blocks of length-prefixed chunks
  private fun readEncodedStrings(): Array<String?> {
    // The second block starts at the index returned by the first block, so both fill one 38-entry
    // array in order.
    val strings = arrayOfNulls<String>(38)
    val count = readChunks("", 8, 29, strings, 0)
    readChunks("", 9, 61, strings, count)
    return strings
  }

  /**
   * Returns the next free index. The first chunk's length is given, and each later chunk is
   * prefixed by one character whose code is its length. With firstLength 3, the chunk is [0,3) and
   * position becomes 3. The next length is data[3].code, and the next chunk starts at 4.
   */
  private fun readChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var index = start
    var position = -1
    var length = firstLength
    while (true) {
      // Because position starts at -1, this step lands on 0 the first time and skips the length
      // character on later passes.
      position++
      target[index++] = xorChunk(data.substring(position, position + length), key)
      position += length
      if (position >= data.length) {
        return index
      }
      length = data[position].code
    }
  }

  private fun xorChunk(chunk: String, key: Int): String {
    val chars = chunk.toCharArray()
    for (i in chars.indices) {
      // Each character is XORed with key and the mask for its position. Position 8, for example,
      // uses chunkMasks[1].
      chars[i] = (chars[i].code xor (key xor chunkMasks[i % 7])).toChar()
    }
    return String(chars).intern()
  }

  // decodes an entry of the string table once and caches it
  private fun decodeString(first: Int, second: Int, seed: Int): String {
    // The first argument picks the table entry. Only the low 16 bits are kept.
    val index = (first xor seed xor 0x6cf3) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The shift is chosen by the low byte of the entry's first encoded character.
      val shift = decodeShifts[chars[0].code and 0xff]
      val mixed = second xor seed
      // The low byte of second xor seed keys the even positions, and the next byte keys the odd
      // positions. A negative result wraps, so 10 minus shift 20 gives 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key is rotated right by three bits within a byte and then mixed with the
          // character just decoded. A wrong key therefore garbles the rest of that half of the
          // string.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded text is cached, so each index is decoded at most once under normal calls.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }
}
