// Stand-in for the host (split-mode connection widget): called members only.
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.openapi.components.BaseState
import kotlin.time.DurationUnit

/** A duration kept in the widget's state. */
data class ConnectionConfigDurationStateProperty(var value: Long = 0, var unit: DurationUnit = DurationUnit.MILLISECONDS)

/** What the connection widget keeps between runs. */
class ConnectionConfigurationWidgetState : BaseState() {
  val delayPingDirect by property { ConnectionConfigDurationStateProperty() }
  val delayPingUi by property { ConnectionConfigDurationStateProperty() }
  val connectionIdleTimeout by property { ConnectionConfigDurationStateProperty() }
  val pingsInterval by property { ConnectionConfigDurationStateProperty() }
  val transportLifetimeTerminationDelay by property { ConnectionConfigDurationStateProperty() }
  var pingPanelExpanded by property { true }
  var connectionConfigPanelExpanded by property { false }
  var transportPanelExpanded by property { false }
  var connectionStatePanelExpanded by property { false }
}
