/*
 * Intercepts traffic from an embedded JCEF browser. Every resource load passes through the
 * supplied request mutators. A user-clicked link either jumps to a file position in the IDE or
 * opens in the system browser. Navigation the user did not start loads in place.
 */
package com.intellij.swagger.core.ui.jcefHandler

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.util.text.LineColumn
import com.intellij.swagger.core.ui.rest.SwUrlParser
import com.intellij.ui.jcef.JBCefPsiNavigationUtils
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

class SwaggerResourceRequestHandler(private val handlers: List<SwCefResourceRequestHandler>) :
    CefRequestHandlerAdapter() {
  override fun getResourceRequestHandler(
    browser: CefBrowser?,
    frame: CefFrame?,
    request: CefRequest?,
    isNavigation: Boolean,
    isDownload: Boolean,
    requestInitiator: String?,
    disableDefaultHandling: BoolRef?
  ): CefResourceRequestHandler {
    // A fresh adapter is built per request, but all of them share the same handler list.
    return object : CefResourceRequestHandlerAdapter() {
      override fun onBeforeResourceLoad(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
      ): Boolean {
        // With no request, no mutator runs and the load is not cancelled.
        if (request == null) return false

        // Applicable handlers mutate the request, highest priority first
        handlers
          .asSequence()
          .filter { it.isApplicable(request) }
          .sortedByDescending { it.priority }
          .forEach { it.mutateRequest(request) }

        return super.onBeforeResourceLoad(browser, frame, request)
      }
    }
  }

  /**
   * Returning true cancels navigation inside the embedded browser; false lets it load there.
   */
  override fun onBeforeBrowse(browser: CefBrowser?, frame: CefFrame?, request: CefRequest, user_gesture: Boolean, is_redirect: Boolean): Boolean {
    val swUrlParser = SwUrlParser(request)
    if (user_gesture) {
      if (swUrlParser.pathStartsWith("navigateToFile")) {
        val path = swUrlParser.recognizeQueryParameter("path") ?: return false
        // A missing parameter returns false, so the link loads in place; a non-numeric value makes
        // toInt throw.
        val line = swUrlParser.recognizeQueryParameter("line")?.toInt() ?: return false
        val column = swUrlParser.recognizeQueryParameter("column")?.toInt() ?: return false
        // For example, navigateToFile?path=a.yaml&line=3&column=5 navigates to LineColumn.of(3,
        // 5).
        JBCefPsiNavigationUtils.navigateTo(path, LineColumn.of(line, column))
        return true
      }
    }
    // Other user-initiated navigation is opened outside of the embedded browser
    return if (user_gesture) {
      BrowserUtil.open(request.url)
      true
    } else false
  }
}
