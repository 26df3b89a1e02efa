// Stand-in for the host (thin-client connection of the IDE platform): called members only.
package com.jetbrains.thinclient.comms

import kotlinx.coroutines.CoroutineScope

/** What the user sees while the thin client connects. */
interface ConnectionProgressWindow

interface ConnectionProgressWindowProvider {
  fun createConnectionProgressWindow(isUnattendedMode: Boolean, cs: CoroutineScope): ConnectionProgressWindow?

  companion object {
    @JvmField
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<ConnectionProgressWindowProvider> =
      com.intellij.openapi.extensions.ExtensionPointName("com.jetbrains.thinclient.connectionProgressWindowProvider")
  }
}
