// Stand-in for the host (HTTP Client plug-in): called members only.
package com.intellij.httpClient

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object RestClientIcons {
  @JvmField
  val Http_requests_filetype: Icon = IconLoader.getIcon("/icons/http_requests_filetype.svg", RestClientIcons::class.java)
}
