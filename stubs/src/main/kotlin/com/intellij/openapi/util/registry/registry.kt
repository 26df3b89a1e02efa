// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.registry

import standin.host.PluginRegistry

/**
 * Registry flags: a system property of the key's name, else the defaultValue of its plugin.xml
 * registryKey (or the caller's), else the default of a key that the host's own plug-ins declare.
 */
object Registry {
  private val hostDefaults = mapOf("dap.timeout.disconnect.normal" to "3000")

  internal fun value(key: String): String? = System.getProperty(key)
    ?: PluginRegistry.extensionsOf("com.intellij.registryKey").firstOrNull { it.attributes["key"] == key }?.attributes?.get("defaultValue")
    ?: hostDefaults[key]

  @JvmStatic
  fun `is`(key: String): Boolean = value(key)?.toBoolean() ?: false

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue

  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)
}

class RegistryValue(val key: String) {
  fun asBoolean(): Boolean = Registry.`is`(key)
  fun asInteger(): Int = Registry.value(key)?.toInt() ?: error("registry key $key is not declared")
}
