// Stand-in for the host (the IDE's build of JCEF, the embedded browser): called members only.
package org.cef.handler

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

interface CefResourceRequestHandler {
  /** True cancels the load. */
  fun onBeforeResourceLoad(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?): Boolean
}

open class CefResourceRequestHandlerAdapter : CefResourceRequestHandler {
  override fun onBeforeResourceLoad(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?): Boolean = false
}

/** What the browser asks before it loads or browses; the adapter lets everything proceed. */
open class CefRequestHandlerAdapter {
  open fun getResourceRequestHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, isNavigation: Boolean, isDownload: Boolean,
                                     requestInitiator: String?, disableDefaultHandling: BoolRef?): CefResourceRequestHandler? = null

  open fun onBeforeBrowse(browser: CefBrowser?, frame: CefFrame?, request: CefRequest, user_gesture: Boolean, is_redirect: Boolean): Boolean = false
}
