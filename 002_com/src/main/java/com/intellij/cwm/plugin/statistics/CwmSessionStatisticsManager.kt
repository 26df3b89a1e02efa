/*
 * Tracks the number of connected guests with an atomic counter.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicInteger

/** Counts the guests of the project's session. */
@Service(Service.Level.PROJECT)
class CwmSessionStatisticsManager {
  private val guests = AtomicInteger()

  val currentGuestsCount: Int get() = guests.get()

  fun guestConnected() {
    guests.incrementAndGet()
  }

  fun guestDisconnected() {
    // Clamped at zero: a disconnect at count 0 leaves 0.
    guests.updateAndGet { maxOf(0, it - 1) }
  }
}
