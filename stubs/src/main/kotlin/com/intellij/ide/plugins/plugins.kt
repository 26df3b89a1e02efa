// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = false
}
