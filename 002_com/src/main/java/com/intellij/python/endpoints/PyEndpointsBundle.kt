/*
 * Gives the endpoints support localized texts from the messages.PyEndpointsBundle resource bundle,
 * filled with the given parameters.
 */
package com.intellij.python.endpoints

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PyEndpointsBundle"

object PyEndpointsBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
