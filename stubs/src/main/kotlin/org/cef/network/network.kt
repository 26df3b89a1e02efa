// Stand-in for the host (the IDE's build of JCEF, the embedded browser): called members only.
package org.cef.network

/** A request of the embedded browser; handlers may rewrite its URL and headers. */
open class CefRequest(var url: String) {
  val headers: MutableMap<String, String> = LinkedHashMap()

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }
}
