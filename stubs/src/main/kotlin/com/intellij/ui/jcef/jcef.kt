// Stand-in for the host (IDE platform, embedded browser helpers): called members only.
package com.intellij.ui.jcef

import com.intellij.openapi.util.text.LineColumn
import standin.host.HostLog

object JBCefPsiNavigationUtils {
  /** Opens the file at [path] in an editor, at [position] (0-based). */
  @JvmStatic
  fun navigateTo(path: String, position: LineColumn): Boolean {
    HostLog.event("navigate: $path:${position.line}:${position.column}")
    return true
  }
}
