// Stand-in for the host (split-mode connection widget): called members only.
package com.intellij.platform.split.connection.widget

/** Bytes sent and received over a wire. */
class WireStats(val name: String, @Volatile var bytesSent: Long = 0, @Volatile var bytesReceived: Long = 0)

class WireStatsRegistryService {
  val registeredWires: MutableList<WireStats> = java.util.concurrent.CopyOnWriteArrayList()

  companion object {
    val instance: WireStatsRegistryService = WireStatsRegistryService()
  }
}

object WireStatsPresentationUtil {
  fun getWireStatsPresentableText(wires: List<WireStats>): String =
    wires.joinToString("\n") { "${it.name}: sent ${it.bytesSent} B, received ${it.bytesReceived} B" }
}
