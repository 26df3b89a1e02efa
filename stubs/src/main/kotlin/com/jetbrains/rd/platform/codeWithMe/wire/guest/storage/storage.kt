// Stand-in for the host (connections of guests): called members only.
package com.jetbrains.rd.platform.codeWithMe.wire.guest.storage

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime

/** The connection of each guest, alive while the guest is connected; no guest connects to this host. */
class WireStorage {
  class Wire(val lifetime: Lifetime)

  fun findWireForClientOrNull(clientId: ClientId): Wire? = null
}
