/*
 * Supplies a connection progress dialog, built with the caller's coroutine scope, for attended
 * connections, and returns null in unattended mode.
 */
package com.intellij.cwm.frontend.ui

import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import com.jetbrains.thinclient.comms.ConnectionProgressWindowProvider
import kotlinx.coroutines.CoroutineScope

internal class CWMConnectionProgressWindowProvider : ConnectionProgressWindowProvider {
  override fun createConnectionProgressWindow(
    isUnattendedMode: Boolean,
    cs: CoroutineScope,
  ): ConnectionProgressWindow? {
    return when {
      // The caller's scope cs goes straight into the dialog's constructor.
      !isUnattendedMode -> CWMConnectionProgressDialog(cs)
      else -> null
    }
  }
}
