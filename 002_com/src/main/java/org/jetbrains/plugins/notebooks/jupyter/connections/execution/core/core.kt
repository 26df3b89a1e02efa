// Stand-in for the host (Jupyter plug-in, server registry): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.execution.core

import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRestClient
import org.jetbrains.plugins.notebooks.jupyter.connections.http.HttpSession

/** A server the IDE talks to. */
class JupyterServer(val client: JupyterRestClient)

/** One server object per address and sign-in. */
class JupyterServers private constructor() {
  private val servers = ConcurrentHashMap<Pair<java.net.URI, Any>, JupyterServer>()

  fun getServer(connectionParameters: JupyterConnectionParameters): JupyterServer =
    servers.computeIfAbsent(connectionParameters.location.uri to connectionParameters.authHandler) {
      JupyterServer(JupyterRestClient(HttpSession.create(connectionParameters)))
    }

  companion object {
    private val instance = JupyterServers()
    @JvmStatic
    fun getInstance(): JupyterServers = instance
  }
}
