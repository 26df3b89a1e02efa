// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project
import standin.host.HostLog

object ShowSettingsUtilImpl {
  @JvmStatic
  fun showSettingsDialog(project: Project?, idToSelect: String?, filter: String?) = HostLog.event("settings dialog: $idToSelect")
}
