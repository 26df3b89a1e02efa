/*
 * Looks for settings.py directly under the project root, else inside a child folder named like the
 * root, returning null if neither exists.
 */
package com.intellij.python.django.model

import com.intellij.openapi.vfs.VirtualFile

internal suspend fun fetchSettingsFromKnownPlaces(projectRoot: VirtualFile): VirtualFile? {
  var settingsFile = projectRoot.findChild("settings.py")
  if (settingsFile == null) {
    val website = projectRoot.findChild(projectRoot.name)
    settingsFile = website?.findChild("settings.py")
  }
  return settingsFile
}
