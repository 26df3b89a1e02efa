// Stand-in for the host (per-session protocol models of the IDE platform): called members only.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.ide.document.RdDocumentId

/** The root model of one session's protocol; its parts are made on first use. */
class ProtocolModel {
  internal val parts = java.util.concurrent.ConcurrentHashMap<String, Any>()
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> part(name: String, create: () -> T): T = parts.computeIfAbsent(name) { create() } as T
}

/** Which document each client is on. */
class CwmActiveClientsModel {
  val activeClients = RdMap<String, RdDocumentId>()
}

val ProtocolModel.cwmActiveClientsModel: CwmActiveClientsModel get() = part("cwmActiveClientsModel") { CwmActiveClientsModel() }
