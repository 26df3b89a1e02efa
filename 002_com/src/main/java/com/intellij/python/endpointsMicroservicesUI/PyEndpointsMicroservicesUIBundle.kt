/*
 * Supplies localized texts for the endpoints microservices UI from
 * messages.PyEndpointsMicroservicesUIBundle, filling each with the given parameters.
 */
package com.intellij.python.endpointsMicroservicesUI

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PyEndpointsMicroservicesUIBundle"

object PyEndpointsMicroservicesUIBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
