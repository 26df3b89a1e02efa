package com.intellij.cwm.frontend.ui

import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.thinclient.comms.ConnectionProgressWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import javax.swing.JComponent

/** Shown while the guest connects; closes when the connection attempt ([cs]) ends. */
internal class CWMConnectionProgressDialog(cs: CoroutineScope) : DialogWrapper(null, false), ConnectionProgressWindow {
  init {
    isModal = false
    cs.coroutineContext.job.invokeOnCompletion { close(CANCEL_EXIT_CODE) }
  }

  override fun createCenterPanel(): JComponent? = null
}
