// Stand-in for the host (unattended mode of the backend): called members only.
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostManager {
  val isUnattendedMode: Boolean get() = System.getProperty("host.unattended") == "true"

  companion object {
    private val instance = UnattendedHostManager()
    @JvmStatic
    fun getInstance(): UnattendedHostManager = instance
  }
}
