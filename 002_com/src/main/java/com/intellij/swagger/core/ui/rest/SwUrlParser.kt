package com.intellij.swagger.core.ui.rest

import org.cef.network.CefRequest
import java.net.URI
import java.net.URLDecoder

/** Reads the path and query of a request of the Swagger UI preview. */
class SwUrlParser(request: CefRequest) {
  private val uri: URI? = runCatching { URI(request.url) }.getOrNull()

  /** Whether the path, less its leading '/', starts with [prefix]. */
  fun pathStartsWith(prefix: String): Boolean = uri?.path?.removePrefix("/")?.startsWith(prefix) == true

  /** The decoded value of the query parameter [name], or null when there is none. */
  fun recognizeQueryParameter(name: String): String? =
    uri?.rawQuery?.split('&')?.map { it.split('=', limit = 2) }?.firstOrNull { URLDecoder.decode(it[0], Charsets.UTF_8) == name }
      ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }
}
