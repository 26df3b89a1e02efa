/*
 * Gives the endpoints HTTP client support localized texts from
 * messages.PyEndpointsHttpclientBundle, filled with the given parameters.
 */
package com.intellij.python.endpointsHttpclient

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PyEndpointsHttpclientBundle"

object PyEndpointsHttpclientBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
