// Stand-in for the host (IDE platform): called members only. A registry key is set as a system
// property of the same name (as the IDE's -D overrides do); unset keys are off.
package com.intellij.openapi.util.registry

class RegistryValue(val key: String) {
  fun asBoolean(): Boolean = System.getProperty(key)?.toBoolean() ?: false
}

object Registry {
  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)
}
