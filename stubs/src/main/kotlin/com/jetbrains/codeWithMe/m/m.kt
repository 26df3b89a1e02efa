// Stand-in for the host (shared-session transports and tokens; the host's names are obfuscated): called members only.
package com.jetbrains.codeWithMe.m

/** The transport kinds the lobby knows. */
enum class mB { WsRelay, TurnRelayQuic, Peer2PeerQuic, DirectTcp, Unknown }

/** A token source of a signed-in guest. */
interface mO {
  /** The guest's subject. */
  fun a(): String?
}
