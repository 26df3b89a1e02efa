package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.state.ConnectionState
import com.intellij.platform.split.connection.state.ObservableConnectionState
import java.util.concurrent.BlockingDeque

/** A byte-message transport over one QUIC stream: what arrives lands in [receivedQueue], what is put in [toSendQueue] is sent. */
abstract class QuicStreamTransport {
  abstract val name: String
  abstract val connected: ObservableConnectionState
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>

  /** Wakes the transport's thread: something arrived or is to be sent. */
  abstract val wakeupQueue: BlockingDeque<Boolean>
}

class QuicTimeoutException(message: String) : Exception(message)

/** A log line for a change of connection state. */
fun describeStateChange(previous: ConnectionState?, current: ConnectionState): String =
  if (previous == null) "state: $current" else "state: $previous -> $current"
