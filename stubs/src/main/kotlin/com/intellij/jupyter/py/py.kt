// Stand-in for the host (the Jupyter Python plug-in's remote-server messages; its package holds no
// file of the first commit): called members only.
package com.intellij.jupyter.py

import com.intellij.DynamicBundle

object JupyterRemoteBundle : DynamicBundle("messages.JupyterRemoteBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
