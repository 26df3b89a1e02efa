// Stand-in for the host (split-mode connection layer): called members only.
package com.intellij.platform.split.connection.settings.transport

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** A transport setting: its name, default and current value. */
class TransportSetting(val name: String, val default: Duration, @Volatile var value: Duration = default)

/** The settings of the split-mode transport, kept for this run. */
object TransportSettings {
  private val idleTimeout = TransportSetting("Connection idle timeout", 30.seconds)
  private val pings = TransportSetting("Pings interval", 5.seconds)
  private val terminationDelay = TransportSetting("Transport lifetime termination delay", 10.seconds)

  fun connectionIdleTimeout(): TransportSetting = idleTimeout
  fun pingsInterval(): TransportSetting = pings
  fun transportLifetimeTerminationDelay(): TransportSetting = terminationDelay

  fun setConnectionIdleTimeout(value: Duration) { idleTimeout.value = value }
  fun setPingsInterval(value: Duration) { pings.value = value }
  fun setTransportLifetimeTerminationDelay(value: Duration) { terminationDelay.value = value }
}
