// Stand-in for the host (Jupyter core plug-in): called members only.
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle

object JupyterBundle : DynamicBundle("messages.JupyterBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}

object JupyterConsoleUtil {
  /** Marks the notebook file of a Jupyter console's history. */
  @JvmField
  val JUPYTER_CONSOLE_KEY: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("JUPYTER_CONSOLE_KEY")
}
