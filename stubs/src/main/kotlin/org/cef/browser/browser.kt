// Stand-in for the host (the IDE's build of JCEF, the embedded browser): called members only.
package org.cef.browser

interface CefBrowser

interface CefFrame
