// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.registry

import standin.host.PluginRegistry

/**
 * Registry keys: a system property of the same name, else the defaultValue of the key's plugin.xml
 * registryKey (or the given default).
 */
object Registry {
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue

  @JvmStatic
  fun `is`(key: String): Boolean =
    (System.getProperty(key) ?: PluginRegistry.extensionsOf("com.intellij.registryKey")
      .firstOrNull { it.attributes["key"] == key }?.attributes?.get("defaultValue"))?.toBoolean() ?: false
}
