// Stand-in for the host (Jupyter plug-in, notebook debugger): called members only.
package org.jetbrains.plugins.notebooks.jupyter.debugger.common

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.notebooks.jupyter.psi.JupyterPsiCell

/** The notification group of the debugger that debugs a cell's language; null when it has none. */
interface JupyterDebugNotificationGroupProvider {
  fun getNotificationGroup(cell: JupyterPsiCell): NotificationGroup?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<JupyterDebugNotificationGroupProvider> =
      ExtensionPointName("com.intellij.jupyter.debugNotificationGroupProvider")
  }
}
