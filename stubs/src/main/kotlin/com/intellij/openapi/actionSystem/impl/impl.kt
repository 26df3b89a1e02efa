// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.actionSystem.impl

import standin.host.HostLog

object ActionToolbarImpl {
  @JvmStatic
  fun updateAllToolbarsImmediately() = HostLog.event("toolbars updated")
}
