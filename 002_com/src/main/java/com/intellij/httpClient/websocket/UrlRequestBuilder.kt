package com.intellij.httpClient.websocket

import com.intellij.httpClient.converters.RequestBuilder
import com.intellij.util.ThrowableConsumer

/**
 * Builds only the URL of a request: the URL itself followed by its query string, if any.
 */
internal class UrlRequestBuilder : RequestBuilder {
  private val urlBuilder = StringBuilder()

  override fun build(): String = urlBuilder.toString()

  override fun withUrl(url: String) {
    // Appends rather than replaces, so this must run before withQueryParameters.
    urlBuilder.append(url)
  }

  override fun <E : Throwable?> withQueryParameters(queryInitializer: ThrowableConsumer<RequestBuilder.QueryBuilder, E>) {
    val queryParameters = buildString {
      queryInitializer.consume(WebSocketClientRequestExecutionSupport.QueryParamBuilder(this))
    }
    // An empty query adds no "?", so a URL without parameters is left unchanged.
    if (queryParameters.isNotEmpty()) {
      urlBuilder.append("?").append(queryParameters)
    }
  }
}
