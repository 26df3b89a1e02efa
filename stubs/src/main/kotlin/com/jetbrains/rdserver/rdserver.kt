// Stand-in for the host (backend of shared sessions): called members only.
package com.jetbrains.rdserver

object BackendUserSettings {
  /** The name under which the host's own user appears to guests. */
  @JvmStatic
  val hostUserName: String get() = System.getProperty("user.name") ?: "Host"
}
