// Stand-in for the host (IDE platform, usage statistics): called members only.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import standin.host.HostLog

open class EventField<T>(val name: String)

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
  fun log(value: T) = HostLog.event("statistics ${group.id}.$eventId: ${field.name}=$value")
}

object EventFields {
  @Suppress("FunctionName")
  inline fun <reified T : Enum<*>> Enum(name: String): EventField<T> = EventField(name)
}
