// Stand-in for the host (Jupyter plug-in, HTTP client): called members only. Requests go out with
// the JDK's HTTP client.
package org.jetbrains.plugins.notebooks.jupyter.connections.http

import java.io.Closeable
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterConnectionParameters

/** The server answered with an error status. */
class JupyterRestClientErrorResponseException(val code: Int, message: String?) : IOException(message)

/** Requests to one Jupyter server, signed by its auth handler. */
class HttpSession private constructor(val connectionParameters: JupyterConnectionParameters) : Closeable {
  enum class Method { GET, PATCH }

  class Request(val method: Method, val uri: URI, val body: String? = null)

  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

  /** The answer's body; an error status throws [JupyterRestClientErrorResponseException]. */
  fun execute(request: Request): String {
    val builder = HttpRequest.newBuilder(request.uri).timeout(Duration.ofSeconds(30))
      .method(request.method.name, request.body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
    if (request.body != null) builder.header("Content-Type", "application/json")
    connectionParameters.authHandler.authorize(builder)
    val response = try {
      client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }
    catch (e: InterruptedException) {
      throw IOException(e)
    }
    if (response.statusCode() !in 200..299) throw JupyterRestClientErrorResponseException(response.statusCode(), reason(response.body()))
    return response.body()
  }

  override fun close() {}

  private fun reason(body: String): String = Regex("\"message\":\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: body.take(200)

  companion object {
    fun create(connectionParameters: JupyterConnectionParameters): HttpSession = HttpSession(connectionParameters)
  }
}
