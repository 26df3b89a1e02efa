package com.intellij.swagger.core.ui.jcefHandler

import org.cef.network.CefRequest

/** Rewrites the requests of the Swagger UI preview that it applies to; higher priorities go first. */
interface SwCefResourceRequestHandler {
  val priority: Int
  fun isApplicable(request: CefRequest): Boolean
  fun mutateRequest(request: CefRequest)
}
