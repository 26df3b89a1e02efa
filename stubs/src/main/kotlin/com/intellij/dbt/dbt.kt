// Stand-in for the host (dbt plug-in): called members only.
package com.intellij.dbt

import com.intellij.DynamicBundle
import com.intellij.icons.NamedIcon
import javax.swing.Icon

object DbtBundle : DynamicBundle("messages.DbtBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}

object DbtIcons {
  @JvmField val Dbt: Icon = NamedIcon("Dbt")
}
