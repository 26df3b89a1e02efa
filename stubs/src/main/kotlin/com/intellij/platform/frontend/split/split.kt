// Stand-in for the host (split-mode frontend of the IDE platform): called members only.
package com.intellij.platform.frontend.split

/** What this process is: `-Dhost.frontend=guest` or `controller` for a thin client, else a plain IDE. */
object FrontendProcessInfo {
  @JvmStatic
  val isGuest: Boolean get() = System.getProperty("host.frontend") == "guest"

  @JvmStatic
  fun isController(): Boolean = System.getProperty("host.frontend") == "controller"
}
