// Stand-in for the host (IDE platform): called members only. Dialogs are shown as host events.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import standin.host.HostLog

object Messages {
  @JvmStatic
  fun showErrorDialog(project: Project?, message: String?, title: String) = HostLog.event("error dialog: $title: $message")
  @JvmStatic
  fun showErrorDialog(message: String?, title: String) = HostLog.event("error dialog: $title: $message")
  @JvmStatic
  fun showWarningDialog(project: Project?, message: String, title: String) = HostLog.event("warning dialog: $title: $message")
  @JvmStatic
  fun showInfoMessage(message: String, title: String) = HostLog.event("info dialog: $title: $message")
}
