// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.ide

import standin.host.HostLog

/** The clipboard of the IDE (kept in memory: the start runs without a display). */
object CopyPasteManager {
  @Volatile
  var contents: String? = null
    private set

  @JvmStatic
  fun copyTextToClipboard(text: String) {
    contents = text
    HostLog.event("copied to clipboard: $text")
  }
}
