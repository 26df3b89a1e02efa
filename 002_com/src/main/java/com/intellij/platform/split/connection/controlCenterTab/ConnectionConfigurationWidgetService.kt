package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.property.DurationEntry
import com.intellij.util.application
import com.intellij.util.messages.Topic
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.awt.EventQueue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toDuration

/** Whether the internal connection widget is offered, and whether its emulations are on (kept across runs). */
@Service(Service.Level.APP)
class ConnectionConfigurationWidgetService {
  val isAvailable: Boolean get() = System.getProperty("idea.is.internal").toBoolean()

  var isEnabled: Boolean
    get() = PropertiesComponent.getInstance().getValue(ENABLED_KEY) == "true"
    set(value) {
      if (value == isEnabled) return
      PropertiesComponent.getInstance().setValue(ENABLED_KEY, value.toString())
      application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(value)
    }

  private companion object {
    const val ENABLED_KEY = "split.connection.widget.enabled"
  }
}

interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}

/** One side's (client or server) tab of the connection widget. */
interface ConnectionConfigInternalWidgetCustomizationSingleSide {
  fun isAvailable(project: Project): Boolean
  fun getControl(lifetime: Lifetime, project: Project): BeControl
}

enum class PingKind(val description: String) {
  DIRECT("Direct ping"),
  UI("UI ping"),
}

/** Emulates a slow UI: while a delay is set, the UI thread is held for that long once a second. */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile
  private var delay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    this.delay = delay
  }

  fun launchUiDelaysProcessor() = scope.launch {
    while (isActive) {
      val current = delay
      if (current > Duration.ZERO) EventQueue.invokeLater { Thread.sleep(current.inWholeMilliseconds) }
      delay(1.seconds)
    }
  }
}

fun DurationEntry.toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.toDuration(unit)

/** A ping delay is a round trip: each side of the transport holds back half of it. */
fun Duration.toTransportDelay(): Duration = this / 2
