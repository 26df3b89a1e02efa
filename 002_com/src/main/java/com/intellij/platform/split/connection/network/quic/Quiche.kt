/*
 * Binds the native quiche QUIC library through JNA and adds helpers around its calls. Quiche loads
 * the library lazily, and QuicheCommon converts JNA types and turns negative result codes into
 * readable names or IOExceptions. QuicheConfig creates a native config and sets flow-control
 * limits and ALPN protocols on it. SockAddrI builds the raw socket address bytes that the native
 * calls take with their size.
 */
package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.time.Duration

object Quiche {
  /** The native quiche library that the IDE carries, bound on first use. */
  val library: QuicheLibrary by lazy { Native.load("quiche", QuicheLibrary::class.java) }
}

object QuicheCommon {
  /**
   * quiche returns -1 when there is nothing more to do, which is not a failure.
   */
  private const val QUICHE_ERR_DONE = -1L

  // the error codes of quiche.h
  private val errorNames = listOf("DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET",
                                  "INVALID_STATE", "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL",
                                  "FLOW_CONTROL", "STREAM_LIMIT", "FINAL_SIZE", "CONGESTION_CONTROL", "STREAM_STOPPED",
                                  "STREAM_RESET", "ID_LIMIT", "OUT_OF_IDENTIFIERS", "KEY_UPDATE")

  /**
   * Builds the size_t value that the native signatures expect.
   */
  fun toNativeSize(value: Int): NativeSize = NativeSize(value.toLong())
  /**
   * Any non-zero byte counts as true, matching C boolean handling.
   */
  fun toBoolean(value: Byte): Boolean = value.toInt() != 0
  fun toByte(value: Boolean): Byte = if (value) 1 else 0
  fun isQuicheErrDone(result: Long): Boolean = result == QUICHE_ERR_DONE

  fun getQuicheErrorName(code: Int): String = getQuicheErrorName(code.toLong())
  /**
   * Codes run from -1 down, so -code-1 is the list index: -2 gives index 1,
   * "QUICHE_ERR_BUFFER_TOO_SHORT". An unlisted code such as 5 gives index -6, getOrNull returns
   * null, and the result is "error 5".
   */
  fun getQuicheErrorName(code: Long): String = errorNames.getOrNull((-code - 1).toInt())?.let { "QUICHE_ERR_$it" } ?: "error $code"

  /** Throws when [result] is a quiche error code. */
  fun assertQuicheError(call: String, result: Long) {
    // Any negative result throws, -1 (DONE) included, so callers that expect DONE must test
    // isQuicheErrDone first.
    if (result < 0) throw IOException("$call: ${getQuicheErrorName(result)}")
  }
}

class QuicheConfig {
  /**
   * The native config is created as soon as the object is built, and every setter writes to this
   * pointer.
   */
  val pointer: Pointer = Quiche.library.quiche_config_new(QUICHE_PROTOCOL_VERSION)

  /**
   * Sets the idle timeout in milliseconds, a connection-wide initial limit of 10,000,000 bytes,
   * 1,000,000 bytes per bidirectional stream in each direction, and 100 bidirectional streams, and
   * turns peer certificate verification off.
   */
  fun setCommonSensibleOptions(idleTimeout: Duration) {
    val library = Quiche.library
    library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
    library.quiche_config_set_initial_max_data(pointer, 10_000_000)
    library.quiche_config_set_initial_max_stream_data_bidi_local(pointer, 1_000_000)
    library.quiche_config_set_initial_max_stream_data_bidi_remote(pointer, 1_000_000)
    library.quiche_config_set_initial_max_streams_bidi(pointer, 100)
    library.quiche_config_verify_peer(pointer, QuicheCommon.toByte(false))
  }

  /** ALPN: each protocol name prefixed with its length. */
  fun setSupportedProtocols(protocols: Array<String>) {
    // Each name is written as a length byte followed by its bytes: ["h3"] becomes [2, 'h', '3'].
    val wire = protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray()
    Quiche.library.quiche_config_set_application_protos(pointer, wire, QuicheCommon.toNativeSize(wire.size))
  }

  private companion object {
    const val QUICHE_PROTOCOL_VERSION = 1
  }
}

/** A socket address in the native `sockaddr_in`/`sockaddr_in6` layout (Linux). */
class SockAddrI(address: InetSocketAddress) {
  val quicheSockAddr: Pointer
  private val length: Int

  init {
    val ip = address.address.address
    val v4 = address.address is Inet4Address
    // 16 bytes is the IPv4 sockaddr_in size and 28 the IPv6 sockaddr_in6 size.
    length = if (v4) 16 else 28
    // clear() zeroes the block, so the fields not written here stay zero.
    quicheSockAddr = Memory(length.toLong()).apply {
      clear()
      // The family is written in native byte order at offset 0.
      setShort(0, (if (v4) AF_INET else AF_INET6).toShort())
      // The port goes in network byte order at offsets 2 and 3: 8080 (0x1F90) stores 0x1F then
      // 0x90.
      setByte(2, (address.port shr 8).toByte())
      setByte(3, address.port.toByte())
      // The IPv4 address starts at offset 4; the IPv6 address starts at offset 8, after the 4-byte
      // flow info field.
      write(if (v4) 4 else 8, ip, 0, ip.size)
    }
  }

  val nativeSize: NativeSize get() = NativeSize(length.toLong())
  fun size(): Int = length

  private companion object {
    const val AF_INET = 2
    const val AF_INET6 = 10
  }
}

/**
 * Builds a new native address on every access.
 */
val InetSocketAddress.quicheSockAddr: SockAddrI get() = SockAddrI(this)
