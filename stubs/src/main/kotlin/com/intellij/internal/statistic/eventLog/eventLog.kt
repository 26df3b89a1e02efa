// Stand-in for the host (IDE platform, usage statistics): called members only. Events are shown as
// host events and sent nowhere.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId1
import java.nio.file.Files

class EventLogGroup(val id: String, val version: Int) {
  fun <T> registerEvent(eventId: String, field: EventField<T>): EventId1<T> = EventId1(this, eventId, field)
}

/** This installation's statistics bucket (0-255), kept in the config folder once drawn. */
class EventLogConfiguration private constructor() {
  val bucket: Int get() {
    val file = com.intellij.openapi.application.PathManager.getConfigDir().resolve("event-log-bucket")
    return file.takeIf { Files.exists(it) }?.let { Files.readString(it).trim().toIntOrNull() }
      ?: (0..255).random().also { Files.createDirectories(file.parent); Files.writeString(file, it.toString()) }
  }

  companion object {
    private val instance = EventLogConfiguration()
    @JvmStatic
    fun getInstance(): EventLogConfiguration = instance
  }
}
