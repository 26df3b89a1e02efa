// Stand-in for the host (split-mode thin client): called members only.
package com.jetbrains.thinclient.support

/** Whether this IDE runs as a split-mode thin client. */
class ThinClientSupport private constructor() {
  @Volatile
  private var enabled: Boolean = System.getProperty("host.thinClient") == "true"

  fun isEnabled(): Boolean = enabled
  fun setEnabled(value: Boolean) { enabled = value }

  companion object {
    @JvmStatic
    val instance: ThinClientSupport = ThinClientSupport()

    @JvmStatic
    fun isAvailable(): Boolean = instance.isEnabled()
  }
}
