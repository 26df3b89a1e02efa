// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle

object JupyterBundle : DynamicBundle("messages.JupyterBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
