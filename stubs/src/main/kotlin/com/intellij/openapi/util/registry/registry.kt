// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.util.registry

/** Registry keys are read from system properties of the same name. */
object Registry {
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
