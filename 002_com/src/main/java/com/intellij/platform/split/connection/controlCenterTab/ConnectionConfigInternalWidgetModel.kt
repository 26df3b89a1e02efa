/*
 * Builds the observable state behind a connection-settings control panel: formatted ping readouts,
 * editable duration fields for artificial ping delays and transport timeouts, a live
 * connection-state string and a periodically refreshed transport-speed text. Construction runs in
 * declaration order and then the init block, which loads saved values from componentState into the
 * duration properties, mirrors later edits back into that state and starts the UI delay processor.
 * A direct-delay edit is converted and stored in a private one-side property, which then pushes
 * the value to delayed transports while the widget is enabled. Subclasses supply the ping sources,
 * the wire storage and the state object.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.transport.TransportSettings
import com.intellij.platform.split.connection.transport.ConnectingState
import com.intellij.platform.split.connection.transport.wire.storage.WireStorage
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses must not depend on their own fields in getUiPings, getDirectPings, wireStorage or
 * componentState, because property initializers and the init block here call them while the base
 * constructor runs.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  val enabledProperty: IProperty<Boolean> =
    Property(
      service<ConnectionConfigurationWidgetService>().isEnabled,
    )

  val pingsDirectProperty: IPropertyView<String> =
    getDirectPings(project).mapIntoUiProperty(lifetime) { pingMs -> delayPresentation(pingMs) }

  val pingUiProperty: IPropertyView<String> =
    getUiPings(project).mapIntoUiProperty(lifetime) { pingMs -> delayPresentation(pingMs) }

  /**
   * Holds the converted direct delay that is applied to delay controllers, both when a wire
   * connects and whenever this value changes.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Text that does not parse to a duration is dropped, so the last good delay stays in force.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(lifetime, decodeString(1674157110 - (-9132).toChar().code, 1674026040 + (-3458).toChar().code, 64039636489541L.toInt()), unit = DurationUnit.MILLISECONDS) {
    it.toKotlinDurationOrNull()?.let { duration -> onDirectPingDelayChanged(duration) }
  }

  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(lifetime, decodeString(1674157110 - (-9131).toChar().code, -1674157110 - -(-14179).toChar().code, 64039636489541L.toInt()), unit = DurationUnit.MILLISECONDS) {
    it.toKotlinDurationOrNull()?.let { duration -> onUiPingDelayChanged(duration) }
  }

  /**
   * Kept apart from the open connectionConfigProperties so that an override of that getter cannot
   * remove the ping delays from reset.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

  /**
   * Stays empty until the first tick of startWireStatsUpdater.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * If the current session has an entry, every stored wire, not just the current session's, gets a
   * connect handler that applies the one-side delay; the returned text tracks only the current
   * session's connection state.
   */
  val wireConnectionStateProperty: IPropertyView<String> = run {
    val storage = wireStorage
    val transportExtension = storage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (transportExtension != null) {
      storage.allEntries().forEach { wireHandler ->
        wireHandler.wire().connection().connected.advise(lifetime) { connected ->
          if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
            // Wires without a delayed transport are skipped on connect.
            val transport = wireHandler.wire().connection().delayedTransport() ?: return@advise
            val connection = transport.delayController()
            connection?.setDelay(delayPingDirectOneSideProperty.value)
          }
        }
      }

      transportExtension.wire().connection().connectionState().mapIntoUiProperty(lifetime) { state ->
        state.toString()
      }
    }
    else {
      logger.error(decodeString(1674157110 - (-9130).toChar().code, 1674026040 + (-1184).toChar().code, 64039636489541L.toInt()))
      // With no entry for the client, the text stays fixed at the connecting state and never
      // updates.
      Property(ConnectingState.toString())
    }
  }

  /**
   * Although lazy, this and the next two are forced during construction when
   * _connectionConfigProperties builds its array.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, TransportSettings.connectionIdleTimeout()) {
      it.toKotlinDurationOrNull()?.let { duration -> TransportSettings.setConnectionIdleTimeout(duration) }
    }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, TransportSettings.pingsInterval()) {
      it.toKotlinDurationOrNull()?.let { duration -> TransportSettings.setPingsInterval(duration) }
    }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, TransportSettings.transportLifetimeTerminationDelay()) {
      it.toKotlinDurationOrNull()?.let { duration -> TransportSettings.setTransportLifetimeTerminationDelay(duration) }
    }
  }

  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> =
    arrayOf(
      connectionIdleTimeoutProperty,
      pingsIntervalProperty,
      transportLifetimeTerminationDelayProperty,
    )

  /**
   * Declared before init, so the processor exists when init loads state and starts it.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  abstract val wireStorage: WireStorage

  /**
   * The subscription ends with the lifetime passed here, which may differ from the model's own
   * lifetime.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    val messageBus: MessageBus = application.messageBus
    messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      private val logPrefix: String = xorChars("", 88, intArrayOf(71, 85, 24, 84, 46, 98, 42))

      override fun onStateChanged(state: Boolean) {
        // The check skips building the message string when tracing is off.
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + state)
        }

        // The explicit outer this reaches the model from inside the anonymous listener; the set
        // goes through enabledProperty's handler in init, which also updates the service.
        this@ConnectionConfigInternalWidgetModel.enabledProperty.set(state)
      }
    })
  }

  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      // Each pass checks isActive, so the loop ends once the coroutine scope of the given lifetime
      // is cancelled.
      while (isActive) {
        // The UI update is launched and not awaited, so the 500 ms delay starts right after each
        // launch, giving about two refreshes per second.
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(
              WireStatsRegistryService.instance.registeredWires,
            ),
          )
        }

        delay(500)
      }
    }
  }

  /**
   * Resets only properties not already at their default; the set is the two ping delays plus
   * whatever connectionConfigProperties returns.
   */
  open fun resetConfiguration() {
    allConfigProperties.forEach { configProperty ->
      if (!configProperty.isDefault) {
        configProperty.reset()
      }
    }
  }

  abstract val componentState: ConnectionConfigurationWidgetState

  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * Rebuilt as a new array on each access, so an override of connectionConfigProperties is seen at
   * reset time.
   */
  private val allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Values are applied before change subscriptions exist, because applyStateProperty sets value
   * and unit separately and a live subscription would record the new value with the old unit in
   * between.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // Writes every enabled change back to the service, including those from the message-bus
    // listener.
    enabledProperty.adviseNotNull(lifetime) { state ->
      service<ConnectionConfigurationWidgetService>().isEnabled = state
    }

    // Unlike the connect handler, this pushes the delay only to the current session's delayed
    // transport, and only while the widget is enabled.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val clientId = ClientSessionsUtil.getCurrentSession(application).clientId
      val wire = wireStorage.findDelayedTransport(clientId)
      if (wire == null) {
        logger.info(decodeString(1396419780 - 15527, -1396419780 - -13492, 55702827244199L.toInt()))
        return@advise
      }

      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        wire.delayController().setDelay(delay)
      }
    }
  }

  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Values of 1000 ms or more are shown in seconds: 1500 passes 1.5 to the format string and pads
   * to five characters; 999 becomes " 999" padded to four.
   */
  private fun delayPresentation(valueMs: Int): String = if (valueMs >= 1000) {
    (decodeString(1325248770 - 13579, -1325248770 - -14725, 3905450479966L.toInt()).format(valueMs / 1000.0)).padStart(5) +
      decodeString(1325248770 - 13585, 1325248770 - (-30740).toChar().code, 3905450479966L.toInt())
  }
  else {
    valueMs.toString().padStart(4) + decodeString(1325248770 - 13580, 1325248770 - 18138, 3905450479966L.toInt())
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  /**
   * Text that is not a whole number is stored as 0: "250" stores 250, "abc" stores 0.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {
    // Encoded string table, filled from two length-prefixed data blocks.
    private val encodedStrings: Array<String?> = run {
      val mask = intArrayOf(124, 113, 26, 87, 14, 97, 75)
      // Holds 27 entries, the same size as decodedStrings, so every slot used by decodeString must
      // be below 27.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var data = ""
      var entryLength = 8
      var key = 121
      var offset = -1
      var firstBlock = true
      while (true) {
        offset++
        strings[count++] = xorChars(data.substring(offset, offset + entryLength), key, mask)
        offset += entryLength
        if (offset < data.length) {
          entryLength = data[offset].code
        }
        else if (firstBlock) {
          firstBlock = false
          data = ""
          entryLength = 13
          key = 45
          offset = -1
        }
        else {
          break
        }
      }
      strings
    }

    private val decodedStrings = arrayOfNulls<String>(27)

    private val logger = Logger.getInstance(
      Companion::class.java,
    )

    /**
     * Leaves the units from milliseconds to days, in DurationUnit's declared order.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter {
      it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS
    }

    private val decodeShifts = intArrayOf(
      37, 163, 80, 129, 222, 13, 135, 74, 42, 66, 108, 179, 134, 220, 228, 55,
      67, 232, 62, 68, 94, 133, 239, 229, 10, 175, 14, 153, 116, 40, 21, 252,
      59, 233, 198, 61, 114, 9, 123, 106, 192, 16, 53, 95, 238, 201, 144, 77,
      54, 215, 65, 84, 241, 117, 120, 125, 87, 18, 85, 255, 210, 212, 218, 225,
      253, 226, 22, 96, 214, 230, 38, 30, 159, 128, 242, 11, 31, 137, 124, 208,
      143, 5, 60, 203, 51, 52, 132, 32, 200, 107, 19, 189, 234, 79, 70, 148,
      227, 49, 97, 236, 88, 141, 15, 86, 1, 150, 202, 28, 50, 205, 73, 78,
      157, 247, 154, 176, 186, 4, 44, 231, 193, 142, 27, 41, 118, 43, 110, 221,
      164, 188, 211, 178, 249, 63, 158, 8, 207, 240, 76, 184, 26, 36, 103, 81,
      45, 56, 182, 147, 217, 155, 145, 75, 194, 177, 105, 204, 197, 17, 35, 152,
      180, 29, 34, 191, 25, 149, 98, 48, 122, 219, 251, 0, 90, 248, 82, 183,
      213, 3, 136, 126, 165, 109, 250, 223, 171, 146, 71, 166, 112, 224, 46, 169,
      185, 64, 209, 102, 92, 237, 7, 162, 111, 195, 170, 167, 104, 101, 23, 254,
      174, 131, 100, 121, 190, 245, 206, 246, 119, 91, 244, 99, 235, 156, 173, 33,
      216, 6, 161, 12, 172, 115, 187, 2, 140, 139, 57, 39, 127, 196, 130, 168,
      83, 69, 24, 160, 181, 89, 199, 72, 243, 138, 113, 20, 93, 47, 58, 151,
    )

    /** XORs every character with [key] and a mask value that repeats every seven characters. */
    private fun xorChars(data: String, key: Int, mask: IntArray): String {
      val chars = data.toCharArray()
      for (index in chars.indices) {
        // XOR undoes itself, so calling again with the same key and mask restores the input; for
        // example, index 8 uses mask[1].
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
      }
      return String(chars).intern()
    }

    /** Decodes an entry of the string table once and caches the result. */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor 0x6aa2; for example, index xor key of
      // 0x6aa7 gives slot 5.
      val slot = (index xor key xor 0x6aa2) and 0xffff
      // Each slot is decoded on first use and then served from decodedStrings.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first encoded character's low byte selects the shift used by both running keys.
        val shift = decodeShifts[chars[0].code and 0xff]
        val mixed = seed xor key
        // Even positions start from the low byte of seed xor key minus the shift, wrapped into
        // 0..255: a low byte of 16 with shift 37 gives -21, then 235.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Odd positions start the same way from the second byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three, so 0x01 becomes 0x20, then XORs in the decoded
            // character, making each output depend on all earlier characters at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
