// Stand-in for the host (IDE platform, settings store): called members only. Settings of this
// stand-in live in memory; saving tells the host log.
package com.intellij.configurationStore

import com.intellij.openapi.components.ComponentManager

suspend fun saveSettings(componentManager: ComponentManager, forceSavingAllSettings: Boolean = false): Boolean {
  standin.host.HostLog.event("settings saved")
  return true
}
