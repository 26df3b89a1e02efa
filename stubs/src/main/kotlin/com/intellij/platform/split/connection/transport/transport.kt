// Stand-in for the host (split-mode connection layer): called members only.
package com.intellij.platform.split.connection.transport

/** The state of a wire's transport before it is connected. */
object ConnectingState {
  override fun toString(): String = "Connecting"
}
