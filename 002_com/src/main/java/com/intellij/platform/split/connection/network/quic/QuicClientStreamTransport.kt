/*
 * Runs a client-side QUIC connection through the native quiche library over a shared datagram
 * socket, and exchanges whole byte arrays with the rest of the program through blocking deques.
 * The constructor subscribes to packets from the peer, creates the quiche connection and starts
 * one daemon thread, which owns the connection from then on. When the lifetime terminates, that
 * thread is joined and the state is set to disconnected. Each loop pass waits on the wakeup queue
 * for up to quiche's timeout. It then feeds queued datagrams into quiche, advances the connection
 * state, moves readable stream data into receivedQueue, writes toSendQueue items to stream 4 and
 * flushes quiche's outgoing packets to the socket. Most literal strings come from a lazily decoded
 * table in the companion object.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.state.ConnectionFailure
import com.intellij.platform.split.connection.state.ConnectedState
import com.intellij.platform.split.connection.state.ConnectingState
import com.intellij.platform.split.connection.state.DisconnectedState
import com.intellij.platform.split.connection.state.ObservableConnectionState
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  /**
   * Prefixes nearly every log line, so that messages from several transports can be told apart by
   * peer.
   */
  override val name: String = decodeString(2034992820 + 61200, -2034992820 - 42479, 109875888421377L.toInt()) + peer

  /**
   * After construction, only the QUIC thread and the termination handler write this state; callers
   * observe it through connected.
   */
  private val myConnectionState = ObservableConnectionState()
  override val connected: ObservableConnectionState
    get() = myConnectionState
  
  /**
   * Hands datagrams from the socket callback thread to the QUIC thread. The address stored with
   * each one is always peer, and the loop builds its recv info from peerSockAddr regardless.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  
  /**
   * The QUIC thread adds one array per stream read; the boundaries are whatever quiche returned,
   * not the arrays the sender wrote.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()
  /**
   * Filled by outside code and by addToSendQueue. addToSendQueue pushes unsent remainders at the
   * front, so bytes reach the stream in their original order.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()
  /**
   * Any element wakes the loop before quiche's timeout. The values are never read; only their
   * presence matters.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque<Boolean>()

  /**
   * Built once here and reused for quiche_connect and for every quiche_recv_info in the loop.
   */
  private val localSockAddress: SockAddrI
  private val peerSockAddr: SockAddrI

  private val connection: PointerByReference

  init {
    val stringKey = 109875888421377L.toInt()
    // The socket must already be bound; a null local address makes construction throw here.
    localSockAddress = localSocket.localAddress!!.quicheSockAddr
    peerSockAddr = peer.quicheSockAddr

    // adviseWithPrev passes the previous value as an optional, which is empty on the first
    // notification.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(describeStateChange(previous.asNullable, current))
    }

    // This callback runs on the socket's thread and touches nothing quiche-related. It queues the
    // datagram and then wakes the loop so the datagram is processed now rather than at the next
    // timeout.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      val lambdaKey = 83859841100337L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(604625910 + 18897, 604625910 + 36880, lambdaKey) + peer.printToString() +
                     decodeString(604625910 + 18896, 604625910 + 16063, lambdaKey) + datagramBytes.size)
      }

      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only trace-logged and dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { addr, data ->
      val lambdaKey = 134493199569548L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(593616030 + 49368, 593616030 + 43852, lambdaKey) + addr.printToString() +
                     decodeString(593616030 + 49373, 593616030 + 50538, lambdaKey) + data.size)
      }
    }

    // Makes the first poll return at once, so the first pass calls quiche_conn_send and emits the
    // handshake without waiting for a timeout.
    wakeupQueue.add(true)

    // Subscriptions come first; a datagram arriving before the thread starts just waits in
    // socketReceivedDatagrams.
    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace(name + decodeString(2034992820 + 61203, -2034992820 - 52751, stringKey))
    }

    // As a daemon, the thread does not keep the JVM alive. It is the only code that calls into the
    // connection pointer after this point.
    val thread = kotlin.concurrent.thread(start = true,
                                          isDaemon = true,
                                          name = decodeString(2034992820 + 61202, 2034992820 + 50690, stringKey) + peer,
                                          priority = Thread.MAX_PRIORITY)
    {
      quicThread()
    }

    // The loop checks the lifetime after each poll, so it ends once its current poll returns. A
    // wakeupQueue element shortens that wait. The join must finish before the state is forced to
    // disconnected here.
    lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(-333966360 + 26219, -333966360 + 11634, 25760879900072L.toInt()))
      }
      ThreadUtil.gracefullyJoinThread(thread)
      myConnectionState.trySet(DisconnectedState)
    }
  }

  /**
   * Uses a random 16-byte source connection id and a config carrying the idle timeout and two
   * supported protocol names. The returned pointer is what every later quiche call in this class
   * works on.
   */
  private fun quicConnection(): PointerByReference {
    val stringKey = 95864631390105L.toInt()
    val scid = Random.nextBytes(16)
    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    config.setSupportedProtocols(arrayOf(decodeString(961398450 - 58977, 961267380 + 50826, stringKey),
                                         decodeString(961398450 - 58978, 961398450 - 52855, stringKey)))

    val result = Quiche.library.quiche_connect(
      hostName, scid, NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer)

    return result
  }

  /**
   * The connection is freed on every exit path, normal or thrown, and only after the loop has
   * stopped using it.
   */
  private fun quicThread() {
    val stringKey = 97488804817171L.toInt()
    // Native backing for the quiche_send_info struct, reused by every quiche_conn_send call and
    // cleared on exit.
    val sendInfo = Memory(512L)

    // The normal exit logs a different message than the interrupted, failed and rethrown exits.
    val stoppedMessage = try {
      try {
        // Shared by stream reads and packet writes. Each use copies its bytes out before the next
        // quiche call overwrites the buffer.
        val streamBuffer = ByteBuffer.allocate(65536)
        // quiche's stream recv writes its end-of-stream flag into this byte; when the flag is set,
        // the loop closes the connection.
        val isAttemptedFlag = ByteBuffer.allocate(1)

        logger.info(name + decodeString(1637195370 - 63378, 1637195370 - 52637, stringKey))

        loop@ while (ObservableConnectionState.isActive(myConnectionState)) {
          if (logger.isTraceEnabled) {
            val timeout = Quiche.library.quiche_conn_timeout_as_millis(connection)
            logger.trace(name + decodeString(1637195370 - 63371, -1637195370 + 41383, stringKey) + timeout +
                         decodeString(1637195370 - 63372, 1637064300 + 65146, stringKey))
          }

          // quiche reports "no timer" as the maximum unsigned 64-bit value, which reads as -1 in a
          // signed long, so any negative value becomes a 1-second wait.
          var nanos = Quiche.library.quiche_conn_timeout_as_nanos(connection)
          if (nanos < 0) {
            nanos = 1_000_000_000
          }
          // The result is ignored: a wakeup and an expired timeout lead into the same full pass.
          wakeupQueue.poll(nanos, TimeUnit.NANOSECONDS)
          if (lifetime.isNotAlive || !ObservableConnectionState.isActive(myConnectionState)) {
            logger.info(name + decodeString(1637195370 - 63373, -1637195370 + 59728, stringKey) + myConnectionState.value +
                        decodeString(1637195370 - 63374, -1637064300 - 61078, stringKey) + lifetime.isAlive)
            break
          }

          while (true) {
            // Drains every queued datagram before timers are processed. The recv info always names
            // peer as the source and the local socket as the destination.
            val ip = socketReceivedDatagrams.poll() ?: break
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(1637195370 - 63399, 1637195370 - 63985, stringKey) + ip.first.printToString() +
                           decodeString(1637195370 - 63400, -1637064300 - 59922, stringKey) +
                           QuicheCommon.toNativeSize(ip.second.size))
            }

            val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                                            localSockAddress.quicheSockAddr, localSockAddress.size())
            val recvResult = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(ip.second),
                                                             QuicheCommon.toNativeSize(ip.second.size), recvInfo).toLong()
            // If this throws, the inner catch records ConnectionFailure and the thread ends.
            QuicheCommon.assertQuicheError(decodeString(1637195370 - 63401, 1637195370 - 63541, stringKey), recvResult)
          }

          // Runs on every pass, whether the poll ended by timeout or by a wakeup.
          Quiche.library.quiche_conn_on_timeout(connection)

          // The handshake check only runs while connecting, so the state moves to ConnectedState
          // at most once.
          if (myConnectionState.value == ConnectingState) {
            val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(1637195370 - 63402, 1637064300 + 65433, stringKey) + established)
            }
            if (established) {
              myConnectionState.set(ConnectedState)
            }
          }

          val isClosed = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))
          // The outcome depends on how far the connection got. Closing after connecting is a
          // disconnect. Closing during the handshake is reported as a timeout failure. Other
          // states fall through, and the loop condition then decides.
          if (isClosed) {
            val st = myConnectionState.value
            when (st) {
              ConnectedState -> {
                myConnectionState.set(DisconnectedState)
                break@loop
              }
              ConnectingState -> {
                myConnectionState.set(ConnectionFailure(QuicTimeoutException(
                  decodeString(1637195370 - 63395, -1637195370 + 43669, stringKey))))
                break@loop
              }
              else -> {}
            }
          }

          // Each readable stream gets one recv of up to 64 KiB per pass; anything left stays
          // readable and is read on a later pass. The iterator is freed in the finally block even
          // when an assertion throws.
          if (ObservableConnectionState.isConnected(myConnectionState)) {
            val streamIterator = Quiche.library.quiche_conn_readable(connection)
            try {
              while (true) {
                val streamIdRestore = LongByReference()
                if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(streamIterator, streamIdRestore))) {
                  break
                }

                val recvResult = Quiche.library.quiche_conn_stream_recv(connection, streamIdRestore.value, streamBuffer,
                                                                        QuicheCommon.toNativeSize(streamBuffer.capacity()),
                                                                        isAttemptedFlag).toLong()
                QuicheCommon.assertQuicheError(decodeString(1637195370 - 63396, 1637064300 + 64337, stringKey), recvResult)
                if (logger.isTraceEnabled) {
                  logger.trace(name + decodeString(1637195370 - 63397, -1637195370 + 41060, stringKey) + streamIdRestore.value +
                               " " + recvResult + decodeString(1637195370 - 63398, 1637195370 - 50906, stringKey))
                }

                // Copies exactly the bytes read; for example, a 300-byte read yields a 300-byte
                // array, not the 65536-byte buffer.
                val receivedCommand = streamBuffer.array().copyOf(recvResult.toInt())
                receivedQueue.add(receivedCommand)

                val attempted = QuicheCommon.toBoolean(isAttemptedFlag.get(0))
                // When the end of a stream is seen, the connection is closed as an application
                // close with code 0 and marked disconnected, and stream reading stops. The send
                // flush later in this pass still runs and emits the close.
                if (attempted) {
                  logger.info(name + decodeString(1637195370 - 63391, -1637195370 + 46031, stringKey))
                  val closeResult = Quiche.library.quiche_conn_close(connection, QuicheCommon.toByte(true), 0L, Pointer.NULL,
                                                                     QuicheCommon.toNativeSize(0))
                  if (closeResult < 0) {
                    logger.warn(decodeString(1637195370 - 63392, -1637195370 + 48433, stringKey) +
                                QuicheCommon.getQuicheErrorName(closeResult))
                  }
                  myConnectionState.set(DisconnectedState)
                  break
                }
              }
            }
            finally {
              Quiche.library.quiche_stream_iter_free(streamIterator)
            }
          }

          // Data may go out during early data as well as after the handshake.
          val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          val earlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(1637195370 - 63393, 1637195370 - 61210, stringKey) + established +
                         decodeString(1637195370 - 63394, 1637195370 - 64535, stringKey) + earlyData)
          }

          if (established || earlyData) {
            while (true) {
              val toSend = toSendQueue.poll()
              if (toSend == null) {
                break
              }
              else {
                // All outgoing data goes on stream id 4 with fin false, so the stream stays open
                // for later arrays.
                val sendResult = Quiche.library.quiche_conn_stream_send(connection, 4, toSend,
                                                                        QuicheCommon.toNativeSize(toSend.size),
                                                                        QuicheCommon.toByte(false)).toLong()
                // Done means no stream capacity right now, so the whole array returns to the head
                // of the queue and sending stops for this pass.
                if (QuicheCommon.isQuicheErrDone(sendResult)) {
                  if (logger.isTraceEnabled) {
                    logger.trace(decodeString(1637195370 - 63387, -1637195370 + 53016, stringKey) + toSend.size)
                  }
                  addToSendQueue(toSend)
                  break
                }

                QuicheCommon.assertQuicheError(decodeString(1637195370 - 63388, -1637195370 + 60948, stringKey), sendResult)

                // Accepting more bytes than were offered would make the remainder slice below
                // invalid, so it is treated as an I/O error.
                if (sendResult > toSend.size) {
                  throw IOException(decodeString(1637195370 - 63389, 1637195370 - 49705, stringKey) + sendResult +
                                    decodeString(1637195370 - 63390, -1637064300 - 59247, stringKey) + toSend.size)
                }

                // Partial acceptance puts the tail back at the front. For example, if 600 of 1000
                // bytes are taken, a 400-byte array becomes the next poll in this same loop. If 0
                // bytes are taken, the loop stops rather than spinning.
                if (sendResult < toSend.size) {
                  if (logger.isTraceEnabled) {
                    logger.trace(name + decodeString(1637195370 - 63351, 1637195370 - 45128, stringKey) + sendResult +
                                 decodeString(1637195370 - 63352, -1637195370 + 64157, stringKey) + toSend.size)
                  }
                  addToSendQueue(toSend.copyOfRange(sendResult.toInt(), toSend.size))
                  if (sendResult == 0L) {
                    break
                  }
                }
              }
            }
          }

          // Each quiche_conn_send call writes one packet into streamBuffer, and the loop repeats
          // until quiche reports Done.
          while (true) {
            streamBuffer.rewind()
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(1637195370 - 63353, -1637195370 + 59293, stringKey) + streamBuffer.capacity() +
                           decodeString(1637195370 - 63354, -1637195370 + 43484, stringKey) + streamBuffer.printToString())
            }

            val info = quiche_send_info(sendInfo)
            val result = Quiche.library.quiche_conn_send(connection, streamBuffer,
                                                         QuicheCommon.toNativeSize(streamBuffer.capacity()), info).toLong()
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(1637195370 - 63347, -1637195370 + 59221, stringKey) + result +
                           decodeString(1637195370 - 63348, 1637195370 - 63983, stringKey))
            }

            if (QuicheCommon.isQuicheErrDone(result)) {
              break
            }

            QuicheCommon.assertQuicheError(decodeString(1637195370 - 63349, 1637195370 - 61779, stringKey), result)
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(1637195370 - 63350, -1637064300 - 61169, stringKey) + result +
                           decodeString(1637195370 - 63343, 1637195370 - 64551, stringKey))
            }

            try {
              if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(1637195370 - 63344, 1637195370 - 51752, stringKey) + result +
                             decodeString(1637195370 - 63345, -1637064300 - 63225, stringKey) +
                             localSocket.localAddress.printToString() +
                             decodeString(1637195370 - 63346, 1637195370 - 59988, stringKey) + peer.printToString())
              }
              // Sends only the first result bytes, always to peer. The destination quiche wrote
              // into sendInfo is not read.
              val quicheSendResult = streamBuffer.array().copyOf(result.toInt())
              localSocket.send(quicheSendResult, peer)
            }
            catch (e: IOException) {
              // A failed socket send is logged and the flush continues; quiche treats the packet
              // as lost.
              logger.warn(name + decodeString(1637195370 - 63341, 1637195370 - 51595, stringKey) + e.message, e)
            }
          }
        }
        decodeString(1637195370 - 63342, 1637195370 - 48961, stringKey)
      }
      catch (e: InterruptedException) {
        logger.info(name + decodeString(1637195370 - 63367, 1637195370 - 45509, stringKey))
        decodeString(1637195370 - 63368, 1637064300 + 64075, stringKey)
      }
      catch (e: Throwable) {
        logger.warn(name + decodeString(1637195370 - 63369, -1637195370 + 56665, stringKey) + e.message, e)
        // Other failures are published through the state, so observers see the cause.
        myConnectionState.set(ConnectionFailure(e))
        decodeString(1637195370 - 63368, 1637064300 + 64075, stringKey)
      }
    }
    catch (e: Throwable) {
      Quiche.library.quiche_conn_free(connection)
      sendInfo.clear()
      logger.info(name + decodeString(1637195370 - 63368, 1637064300 + 64075, stringKey))
      throw e
    }
    // The normal path frees the connection exactly once; the pointer must not be used after this.
    Quiche.library.quiche_conn_free(connection)
    sendInfo.clear()
    logger.info(name + stoppedMessage)
  }

  /**
   * Adds at the front so a remainder goes out before later arrays, and wakes the loop so it is
   * retried soon.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  // Encoded string table and its decoder.
  companion object {
    /**
     * Both arrays share the same indexes. encodedStrings is filled once here, and decodedStrings
     * caches each result on its first use.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    /**
     * Splits the data into chunks. Each chunk is XORed with xorBase combined with a seven-entry
     * mask cycling by position. The character after a chunk gives the next chunk's length. A
     * second pass repeats this with its own base and starting length.
     */
    init {
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var xorBase = 84
      var position = -1
      var secondPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 25; 1 -> 52; 2 -> 10; 3 -> 26; 4 -> 43; 5 -> 44; else -> 48
          }
          chars[index] = (chars[index].code xor (xorBase xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 33
        xorBase = 98
        position = -1
        secondPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(60)
    }

    /**
     * The slot comes from id XOR seed XOR 0xfc0, kept to 16 bits. The first character selects a
     * shift from the table. Two rolling keys then come from the low and second bytes of key XOR
     * seed, each minus the shift and wrapped into 0..255; for example, 10 - 49 gives -39, which
     * becomes 217. Even positions use one key, odd positions the other, and each key is re-mixed
     * with the character it just produced.
     */
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0xfc0) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = when (chars[0].code and 0xff) {
          0 -> 49; 1 -> 6; 2 -> 148; 3 -> 44; 4 -> 131; 5 -> 32; 6 -> 42; 7 -> 167; 8 -> 233; 9 -> 14
          10 -> 149; 11 -> 38; 12 -> 87; 13 -> 21; 14 -> 162; 15 -> 90; 16 -> 172; 17 -> 125; 18 -> 102; 19 -> 101
          20 -> 128; 21 -> 168; 22 -> 139; 23 -> 109; 24 -> 152; 25 -> 31; 26 -> 5; 27 -> 206; 28 -> 254; 29 -> 52
          30 -> 129; 31 -> 213; 32 -> 226; 33 -> 234; 34 -> 179; 35 -> 98; 36 -> 29; 37 -> 103; 38 -> 54; 39 -> 153
          40 -> 45; 41 -> 173; 42 -> 183; 43 -> 212; 44 -> 231; 45 -> 252; 46 -> 157; 47 -> 239; 48 -> 207; 49 -> 34
          50 -> 40; 51 -> 85; 52 -> 7; 53 -> 79; 54 -> 158; 55 -> 142; 56 -> 3; 57 -> 221; 58 -> 241; 59 -> 228
          60 -> 182; 61 -> 94; 62 -> 223; 63 -> 28; 64 -> 138; 65 -> 237; 66 -> 166; 67 -> 188; 68 -> 13; 69 -> 130
          70 -> 220; 71 -> 156; 72 -> 22; 73 -> 11; 74 -> 219; 75 -> 114; 76 -> 244; 77 -> 164; 78 -> 56; 79 -> 77
          80 -> 65; 81 -> 204; 82 -> 15; 83 -> 235; 84 -> 71; 85 -> 120; 86 -> 63; 87 -> 253; 88 -> 67; 89 -> 238
          90 -> 95; 91 -> 210; 92 -> 43; 93 -> 108; 94 -> 192; 95 -> 18; 96 -> 24; 97 -> 175; 98 -> 39; 99 -> 214
          100 -> 146; 101 -> 127; 102 -> 75; 103 -> 105; 104 -> 203; 105 -> 8; 106 -> 57; 107 -> 59; 108 -> 19; 109 -> 1
          110 -> 126; 111 -> 178; 112 -> 88; 113 -> 243; 114 -> 36; 115 -> 185; 116 -> 69; 117 -> 170; 118 -> 247; 119 -> 46
          120 -> 113; 121 -> 225; 122 -> 194; 123 -> 58; 124 -> 89; 125 -> 242; 126 -> 123; 127 -> 240; 128 -> 134; 129 -> 161
          130 -> 196; 131 -> 80; 132 -> 165; 133 -> 16; 134 -> 217; 135 -> 116; 136 -> 51; 137 -> 62; 138 -> 104; 139 -> 112
          140 -> 97; 141 -> 64; 142 -> 68; 143 -> 195; 144 -> 66; 145 -> 84; 146 -> 151; 147 -> 25; 148 -> 144; 149 -> 27
          150 -> 50; 151 -> 200; 152 -> 208; 153 -> 30; 154 -> 60; 155 -> 137; 156 -> 193; 157 -> 96; 158 -> 236; 159 -> 110
          160 -> 189; 161 -> 169; 162 -> 119; 163 -> 121; 164 -> 61; 165 -> 48; 166 -> 187; 167 -> 143; 168 -> 184; 169 -> 249
          170 -> 76; 171 -> 0; 172 -> 174; 173 -> 115; 174 -> 181; 175 -> 171; 176 -> 177; 177 -> 74; 178 -> 17; 179 -> 245
          180 -> 205; 181 -> 199; 182 -> 222; 183 -> 209; 184 -> 117; 185 -> 230; 186 -> 248; 187 -> 141; 188 -> 215; 189 -> 154
          190 -> 133; 191 -> 72; 192 -> 55; 193 -> 201; 194 -> 20; 195 -> 135; 196 -> 250; 197 -> 73; 198 -> 132; 199 -> 198
          200 -> 10; 201 -> 86; 202 -> 2; 203 -> 26; 204 -> 202; 205 -> 155; 206 -> 9; 207 -> 251; 208 -> 53; 209 -> 147
          210 -> 227; 211 -> 159; 212 -> 111; 213 -> 83; 214 -> 78; 215 -> 232; 216 -> 190; 217 -> 163; 218 -> 124; 219 -> 37
          220 -> 216; 221 -> 122; 222 -> 118; 223 -> 218; 224 -> 4; 225 -> 81; 226 -> 91; 227 -> 224; 228 -> 191; 229 -> 136
          230 -> 93; 231 -> 211; 232 -> 70; 233 -> 23; 234 -> 100; 235 -> 92; 236 -> 180; 237 -> 197; 238 -> 140; 239 -> 47
          240 -> 255; 241 -> 41; 242 -> 145; 243 -> 246; 244 -> 33; 245 -> 35; 246 -> 160; 247 -> 150; 248 -> 12; 249 -> 176
          250 -> 229; 251 -> 186; 252 -> 99; 253 -> 107; 254 -> 106
          else -> 82
        }
        val mixedKey = key xor seed
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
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
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}

/**
 * A top-level private logger, shared by the class and its companion object.
 */
private val logger: Logger = logger<QuicClientStreamTransport>()
