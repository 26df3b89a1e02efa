package com.intellij.httpClient.converters

import com.intellij.util.ThrowableConsumer

/** Builds a request, or a part of it, from its URL and query parameters. */
interface RequestBuilder {
  fun build(): String
  fun withUrl(url: String)
  fun <E : Throwable?> withQueryParameters(queryInitializer: ThrowableConsumer<QueryBuilder, E>)

  interface QueryBuilder {
    fun addParameter(name: String, value: String?)
  }
}
