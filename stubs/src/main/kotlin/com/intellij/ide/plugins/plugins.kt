// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = false

  /** The id of the paid edition's plug-in. */
  const val ULTIMATE_PLUGIN_ID: String = "com.intellij.modules.ultimate"

  /** The plug-ins that the person turned off: the `host.disabled.plugins` system property, comma-separated. */
  @JvmStatic
  fun isDisabled(pluginId: String): Boolean = System.getProperty("host.disabled.plugins", "").split(',').any { it.trim() == pluginId }
}
