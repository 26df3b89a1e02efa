/*
 * Tests SwaggerResourceRequestHandler in two parts. Resource requests to swagger URLs go through
 * the rewriters that apply to them, ordered by priority. Browsing events either navigate to a
 * file, open an external browser, or let the load continue. The results are read from request
 * headers and from HostLog events.
 */
package com.intellij.swagger

import com.intellij.swagger.core.ui.jcefHandler.SwCefResourceRequestHandler
import com.intellij.swagger.core.ui.jcefHandler.SwaggerResourceRequestHandler
import org.cef.network.CefRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.host.HostLog

class SwaggerResourceRequestHandlerTest {
  private fun rewriter(priority: Int, host: String) = object : SwCefResourceRequestHandler {
    override val priority = priority
    override fun isApplicable(request: CefRequest) = request.url.startsWith("http://swagger/")
    override fun mutateRequest(request: CefRequest) = request.setHeaderByName("Host", host, true)
  }

  @Test
  fun `requests are rewritten by priority, file links navigate, other clicks open the browser`() {
    val handler = SwaggerResourceRequestHandler(listOf(rewriter(1, "low"), rewriter(5, "high"), rewriter(1, "low-last")))
    val request = CefRequest("http://swagger/api.json")
    // Returning false lets the load go on. With priorities 1, 5, 1, the final value is "low-last":
    // running in ascending order would leave "high", so higher priority runs first and equal
    // priorities keep their list order.
    assertFalse(handler.getResourceRequestHandler(null, null, null, false, false, null, null).onBeforeResourceLoad(null, null, request))
    assertEquals("low-last", request.headers["Host"])
    val other = CefRequest("http://elsewhere/")
    handler.getResourceRequestHandler(null, null, null, false, false, null, null).onBeforeResourceLoad(null, null, other)
    // A URL that no rewriter applies to keeps an empty header map.
    assertTrue(other.headers.isEmpty())

    assertTrue(handler.onBeforeBrowse(null, null, CefRequest("http://swagger/navigateToFile?path=%2Fp%2Fapi.yaml&line=3&column=4"), true, false))
    assertTrue("navigate: /p/api.yaml:3:4" in HostLog.events)
    // A link with a relative path and no column is not navigated, and the method returns false.
    assertFalse(handler.onBeforeBrowse(null, null, CefRequest("http://swagger/navigateToFile?path=api.yaml&line=3"), true, false))
    // A user click on a non-swagger URL opens the external browser and returns true.
    assertTrue(handler.onBeforeBrowse(null, null, CefRequest("https://example.org/docs"), true, false))
    assertTrue("browse: https://example.org/docs" in HostLog.events)
    // With no user gesture and a redirect flag, the URL is not intercepted.
    assertFalse(handler.onBeforeBrowse(null, null, CefRequest("https://example.org/redirect"), false, true))
  }
}
