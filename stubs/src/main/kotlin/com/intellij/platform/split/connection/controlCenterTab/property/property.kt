// Stand-in for the host (split-mode connection widget): called members only.
package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.platform.split.connection.settings.transport.TransportSetting
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit

/** A duration as typed: the number's text and its unit. */
data class DurationEntry(val value: String, val unit: DurationUnit)

/** A setting edited in the connection widget: its text [value] and default. */
abstract class ConnectionConfigProperty<T>(val name: String, private val defaultValue: String) {
  val value: IProperty<String> = Property(defaultValue)

  open val isDefault: Boolean get() = value.value == defaultValue
  open fun reset() = value.set(defaultValue)

  protected abstract fun current(): T
  open fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit) = value.change.advise(lifetime) { handler(current()) }
}

class ConnectionConfigDurationProperty(name: String, defaultValue: String, private val defaultUnit: DurationUnit) :
  ConnectionConfigProperty<DurationEntry>(name, defaultValue) {
  val unit: IProperty<DurationUnit> = Property(defaultUnit)

  override val isDefault: Boolean get() = super.isDefault && unit.value == defaultUnit
  override fun reset() {
    unit.set(defaultUnit)
    super.reset()
  }

  override fun current() = DurationEntry(value.value, unit.value)
  override fun subscribeOnChange(lifetime: Lifetime, handler: (DurationEntry) -> Unit) {
    super.subscribeOnChange(lifetime, handler)
    unit.change.advise(lifetime) { handler(current()) }
  }
}

class ConnectionConfigIntProperty(name: String, defaultValue: Int, val suffix: String) :
  ConnectionConfigProperty<Int?>(name, defaultValue.toString()) {
  override fun current() = value.value.toIntOrNull()
}

object ConnectionPropertyFactory {
  /** A duration property named [name], empty at first; [onChange] hears each edit. */
  fun createDurationProperty(lifetime: Lifetime, name: String, unit: DurationUnit = DurationUnit.MILLISECONDS,
                             onChange: (DurationEntry) -> Unit): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, "0", unit).also { it.subscribeOnChange(lifetime, onChange) }

  /** A duration property for a transport [setting]: its default in seconds or milliseconds, its current value in that unit. */
  fun createDurationProperty(lifetime: Lifetime, setting: TransportSetting, onChange: (DurationEntry) -> Unit): ConnectionConfigDurationProperty {
    val unit = if (setting.default.inWholeMilliseconds % 1000 == 0L) DurationUnit.SECONDS else DurationUnit.MILLISECONDS
    return ConnectionConfigDurationProperty(setting.name, setting.default.toLong(unit).toString(), unit).also {
      it.value.set(setting.value.toLong(unit).toString())
      it.subscribeOnChange(lifetime, onChange)
    }
  }
}
