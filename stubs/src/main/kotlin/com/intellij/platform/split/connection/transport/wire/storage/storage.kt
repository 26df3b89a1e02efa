// Stand-in for the host (split-mode connection layer): called members only.
package com.intellij.platform.split.connection.transport.wire.storage

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration

/** Holds back what a transport sends by [delay]. */
class DelayController {
  @Volatile
  var delay: Duration = Duration.ZERO
    private set

  fun setDelay(value: Duration) { delay = value }
}

class DelayedTransport {
  private val controller = DelayController()
  fun delayController(): DelayController = controller
}

/** The connection of a wire: whether it is connected and its state. */
class WireConnection {
  val connected: Property<Boolean> = Property(false)
  private val state = Property<Any>("Connecting")
  private val delayed = DelayedTransport()

  fun connectionState(): IPropertyView<Any> = state
  fun delayedTransport(): DelayedTransport? = delayed
}

class Wire {
  private val connection = WireConnection()
  fun connection(): WireConnection = connection
}

class WireEntry(val clientId: ClientId) {
  private val wire = Wire()
  fun wire(): Wire = wire
}

/** The wires to the clients, by client id. */
abstract class WireStorage {
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  fun findEntry(clientId: ClientId): WireEntry? = entries[clientId]
  fun allEntries(): List<WireEntry> = entries.values.toList()
  fun findDelayedTransport(clientId: ClientId): DelayedTransport? = findEntry(clientId)?.wire()?.connection()?.delayedTransport()
}
