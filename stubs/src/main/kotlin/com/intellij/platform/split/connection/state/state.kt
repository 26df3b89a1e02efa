// Stand-in for the host (split-mode connection layer): called members only.
package com.intellij.platform.split.connection.state

import com.jetbrains.rd.util.reactive.Property

sealed class ConnectionState
object ConnectingState : ConnectionState() { override fun toString() = "Connecting" }
object ConnectedState : ConnectionState() { override fun toString() = "Connected" }
object DisconnectedState : ConnectionState() { override fun toString() = "Disconnected" }
class ConnectionFailure(val error: Throwable) : ConnectionState() { override fun toString() = "Failure(${error.message})" }

/** A connection's state: connecting, then connected, then disconnected or failed for good. */
class ObservableConnectionState : Property<ConnectionState>(ConnectingState) {
  /** Sets [state] unless the connection has already ended. */
  fun trySet(state: ConnectionState): Boolean = synchronized(this) {
    if (!isActive(this)) return false
    set(state)
    true
  }

  companion object {
    @JvmStatic
    fun isActive(state: ObservableConnectionState): Boolean = state.value == ConnectingState || state.value == ConnectedState

    @JvmStatic
    fun isConnected(state: ObservableConnectionState): Boolean = state.value == ConnectedState
  }
}
