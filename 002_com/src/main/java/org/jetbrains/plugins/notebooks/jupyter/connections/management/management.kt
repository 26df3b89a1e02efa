// Stand-in for the host (Jupyter plug-in, server discovery types): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.management

import java.net.URI
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler

/** A running server that `jupyter ... list` reports. */
data class DiscoveredServer(val targetUri: URI, val authHandler: JupyterNotebookAuthHandler, val serverPath: JupyterConnectionParameters.ServerPath)

interface JupyterServerListener {
  fun discovered(servers: Set<DiscoveredServer>)
  fun shutdown(servers: Set<DiscoveredServer>)
}
