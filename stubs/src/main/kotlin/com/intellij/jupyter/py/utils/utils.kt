// Stand-in for the host (the Jupyter Python plug-in's message bundle; its package holds no file of
// the first commit): called members only.
package com.intellij.jupyter.py.utils

object JupyterPyBundle : com.intellij.DynamicBundle("messages.JupyterPyBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
