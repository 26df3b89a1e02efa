// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide

import standin.host.HostLog

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) = HostLog.event("browser opened: $url")
}
