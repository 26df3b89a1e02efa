// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.actionSystem.impl

import standin.host.HostLog

object ActionToolbarImpl {
  @JvmStatic
  fun updateAllToolbarsImmediately() = HostLog.event("toolbars updated")
}

object ActionButton {
  /** A presentation's own tooltip, shown instead of the default one. */
  @JvmField val CUSTOM_HELP_TOOLTIP: com.intellij.openapi.util.Key<com.intellij.ide.HelpTooltip> =
    com.intellij.openapi.util.Key.create("customHelpTooltip")
}
