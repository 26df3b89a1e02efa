/*
 * Records statistics events for the web-structure UI: copying a path to the clipboard, opening the
 * HTTP client, showing all endpoints and navigating back. Every event is registered on one event
 * log group, and some events carry an Origin field that tells gutter markers apart from code
 * vision. Callers use only the log functions, which pass their arguments straight to the
 * registered events.
 */
package com.intellij.python.endpoints

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import java.awt.event.MouseEvent

internal object WebStructureUsagesCollector : CounterUsagesCollector() {
  /**
   * The group must be initialized before any registerEvent call below, so the event properties
   * have to stay declared after it.
   */
  private val GROUP = EventLogGroup("python.web.structure", 1)

  private val origin = EventFields.Enum<Origin>("origin")

  /**
   * These constant names are what gets logged, so renaming one changes the recorded values.
   */
  enum class Origin { GUTTER_LINE_MARKER, CODE_VISION }

  /**
   * InputEventByMouseEvent turns the mouse event into the input-event data sent with the log
   * entry.
   */
  private val copyPathToClipboardClickedEvent: EventId2<Origin, MouseEvent> = GROUP.registerEvent("copy.path.to.clipboard.clicked", origin, EventFields.InputEventByMouseEvent)

  override fun getGroup(): EventLogGroup = GROUP

  fun logCopyToClipboard(origin: Origin, mouseEvent: MouseEvent) {
    copyPathToClipboardClickedEvent.log(origin, mouseEvent)
  }

  private val goToHttpClientClickedEvent: EventId = GROUP.registerEvent("go.to.http.client.clicked")

  fun logGoToHttpClient() {
    goToHttpClientClickedEvent.log()
  }

  private val showAllEndpointsClickedEvent: EventId = GROUP.registerEvent("show.all.endpoints.clicked")

  fun logShowAllEndpoints() {
    showAllEndpointsClickedEvent.log()
  }

  private val navigateBackClickedEvent: EventId1<Origin> = GROUP.registerEvent("navigate.back.clicked", origin)

  fun logNavigateBack(origin: Origin) {
    navigateBackClickedEvent.log(origin)
  }
}
