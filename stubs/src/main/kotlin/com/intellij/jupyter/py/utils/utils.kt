// Stand-in for the host (Jupyter plug-in): called members only.
package com.intellij.jupyter.py.utils

import com.intellij.DynamicBundle

object JupyterPyBundle : DynamicBundle("messages.JupyterPyBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
