// Stand-in for the host (Jupyter plug-in, authentication): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.auth.notebook

import java.net.http.HttpRequest
import org.jetbrains.plugins.notebooks.jupyter.connections.auth.JupyterAuthHandler

/** Token sign-in: the "Authorization: token ..." header; no token sends none. */
data class JupyterNotebookAuthHandler(val token: String?) : JupyterAuthHandler {
  override fun authorize(request: HttpRequest.Builder) {
    token?.let { request.header("Authorization", "token $it") }
  }
}
