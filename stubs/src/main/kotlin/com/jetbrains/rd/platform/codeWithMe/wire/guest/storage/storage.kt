// Stand-in for the host (connections of guests): called members only.
package com.jetbrains.rd.platform.codeWithMe.wire.guest.storage

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/** The connection of each guest, alive while the guest is connected. */
class WireStorage {
  class Wire(val lifetime: Lifetime)

  private val wires = ConcurrentHashMap<ClientId, Wire>()

  fun add(clientId: ClientId, wire: Wire) { wires[clientId] = wire; wire.lifetime.onTermination { wires.remove(clientId, wire) } }

  fun findWireForClientOrNull(clientId: ClientId): Wire? = wires[clientId]
}
