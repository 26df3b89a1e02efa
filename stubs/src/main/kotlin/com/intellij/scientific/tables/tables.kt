// Stand-in for the host (scientific tables plug-in): called members only.
package com.intellij.scientific.tables

import com.intellij.DynamicBundle

object DSTableBundle : DynamicBundle("messages.DSTableBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
