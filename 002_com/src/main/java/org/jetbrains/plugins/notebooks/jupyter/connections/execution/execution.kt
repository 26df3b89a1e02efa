// Stand-in for the host (Jupyter plug-in, REST client): called members only.
package org.jetbrains.plugins.notebooks.jupyter.connections.execution

import java.net.URI
import org.jetbrains.plugins.notebooks.jupyter.connections.filecontentsapi.CachingFileContentsApi
import org.jetbrains.plugins.notebooks.jupyter.connections.http.HttpSession

/** The server's REST API ("/api/..." under its address). */
class JupyterRestClient(val httpSession: HttpSession) {
  val fileContentsApi: CachingFileContentsApi by lazy { CachingFileContentsApi(this) }

  fun apiUri(path: String, query: String? = null): URI {
    val base = httpSession.connectionParameters.location.uri
    return URI(base.scheme, null, base.host, base.port, base.path.trimEnd('/') + "/api/" + path.trimStart('/'), query, null)
  }

  fun get(path: String, query: String? = null): String = httpSession.execute(HttpSession.Request(HttpSession.Method.GET, apiUri(path, query)))

  /** True when the server answers its status with the session's credentials. */
  fun pingAsync(): Boolean = runCatching { get("status") }.isSuccess

  fun patch(path: String, body: String): String = httpSession.execute(HttpSession.Request(HttpSession.Method.PATCH, apiUri(path), body))
}
