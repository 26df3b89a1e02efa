// Stand-in for the host (Jupyter plug-in, authentication): called members only. Kept in this tree
// beside the project's own connection classes, which the host's Jupyter client layer refers to.
package org.jetbrains.plugins.notebooks.jupyter.connections.auth

import java.net.URI
import java.net.http.HttpRequest
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler

/** Signs the requests sent to a Jupyter server. */
interface JupyterAuthHandler {
  fun authorize(request: HttpRequest.Builder)
}

object JupyterAuthHandlerFinder {
  /**
   * The handler for a server address that a person typed: the token of its query, and the
   * server's base address: no query, no page of the web UI (tree, lab, notebooks), no trailing
   * slash. Every http address gets the token handler.
   */
  fun chooseAppropriate(url: URI): Pair<JupyterAuthHandler, URI>? {
    val token = url.rawQuery?.split('&')?.firstOrNull { it.startsWith("token=") }?.substringAfter('=')
    val base = (url.path ?: "").split('/').takeWhile { it !in UI_PAGES }.joinToString("/").trimEnd('/')
    return JupyterNotebookAuthHandler(token) to URI(url.scheme, null, url.host, url.port, base, null, null)
  }

  private val UI_PAGES = setOf("tree", "lab", "notebooks")
}
