// Stand-in for the host (tool windows of the backend): called members only.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession

/** How a tool window works for guests; `-Dhost.unsupportedToolWindows=a,b` names those that don't. */
class BackendToolWindowMode(val isUnsupported: Boolean)

object BackendToolWindowModeProvider {
  @JvmStatic
  fun getBackendToolWindowMode(id: String, session: ClientProjectSession): BackendToolWindowMode =
    BackendToolWindowMode(id in System.getProperty("host.unsupportedToolWindows", "").split(','))
}
