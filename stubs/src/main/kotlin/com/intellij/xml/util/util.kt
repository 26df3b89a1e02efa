// Stand-in for the host (XML and HTML support): called members only.
package com.intellij.xml.util

object HtmlUtil {
  /** Whether [url] starts with a scheme or "//", as links to the web do. */
  @JvmStatic
  fun hasHtmlPrefix(url: String): Boolean = url.startsWith("//") || Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(url)
}
