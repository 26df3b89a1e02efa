// Stand-in for the host (IDE platform): called members only. Events are recorded in the host log.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import standin.host.HostLog
import java.awt.event.MouseEvent

/** A named value of an event, and how it is written. */
open class EventField<T>(val name: String, val render: (T) -> String)

object EventFields {
  inline fun <reified T : Enum<*>> Enum(name: String): EventField<T> = EventField(name) { it.name }

  @JvmField
  val InputEventByMouseEvent: EventField<MouseEvent> = EventField("input_event") { "button${it.button}+${it.modifiersEx}" }
}

/**
 * Each logged event becomes one host-log line, for example "usage: group/id field=value". The
 * platform instead keeps events for its usage statistics, sent only with the user's consent.
 */
private fun record(group: EventLogGroup, id: String, data: List<String>) =
  HostLog.event("usage: ${group.id}/$id${if (data.isEmpty()) "" else " " + data.joinToString(", ")}")

class EventId internal constructor(private val group: EventLogGroup, private val id: String) {
  fun log() = record(group, id, emptyList())
}

class EventId1<T> internal constructor(private val group: EventLogGroup, private val id: String, private val field: EventField<T>) {
  fun log(value: T) = record(group, id, listOf("${field.name}=${field.render(value)}"))
}

class EventId2<T1, T2> internal constructor(private val group: EventLogGroup, private val id: String,
                                            private val field1: EventField<T1>, private val field2: EventField<T2>) {
  fun log(value1: T1, value2: T2) = record(group, id, listOf("${field1.name}=${field1.render(value1)}", "${field2.name}=${field2.render(value2)}"))
}
