/*
 * Builds a WebSocket request's query string: each parameter is URL-encoded as UTF-8 and appended
 * to a shared StringBuilder, joined by '&'.
 */
package com.intellij.httpClient.websocket

import com.intellij.httpClient.converters.RequestBuilder
import java.net.URLEncoder

object WebSocketClientRequestExecutionSupport {
  /** Writes "name=value" pairs, URL-encoded and joined by '&', into [target]. */
  class QueryParamBuilder(private val target: StringBuilder) : RequestBuilder.QueryBuilder {
    override fun addParameter(name: String, value: String?) {
      if (target.isNotEmpty()) target.append('&')
      target.append(URLEncoder.encode(name, Charsets.UTF_8))
      // A null value writes the bare name, with no '='.
      if (value != null) target.append('=').append(URLEncoder.encode(value, Charsets.UTF_8))
    }
  }
}
