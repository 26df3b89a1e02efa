/*
 * Reports whether the what's-new HTTP file exists as a direct child of the request collection
 * folder.
 */
package com.intellij.httpClient.http.request.notification

import com.intellij.httpClient.http.request.HttpRequestCollectionProvider

private const val WHATS_NEW_FILE_NAME = "whats-new.http"
private const val CURRENT_VERSION = 2
private const val PROPERTY_NAME = "http.client.last.whats.new.version"

internal fun hasWhatsNewFile(): Boolean {
  // A null collection folder gives false rather than an exception.
  return HttpRequestCollectionProvider.getCollectionFolder()?.findChild(WHATS_NEW_FILE_NAME) != null
}
