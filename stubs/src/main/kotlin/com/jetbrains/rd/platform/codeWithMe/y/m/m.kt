// Stand-in for the host (guest connections of a shared session; the host's names are obfuscated): called members only.
package com.jetbrains.rd.platform.codeWithMe.y.m

/** The kind of a guest's transport. */
enum class c { WsRelay, TurnRelayQuic, Peer2PeerQuic, DirectTcp, Unknown }
