// Stand-in for the host (script debugger): called members only.
package org.jetbrains.debugger

import com.intellij.util.Url
import com.intellij.util.Urls

object ScriptDebuggerUrls {
  @JvmStatic
  fun newLocalFileUrl(path: String): Url = Urls.newLocalFileUrl(path)
}
