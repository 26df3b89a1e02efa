// Stand-in for the host (the Jupyter Python plug-in's message bundle; its package holds no file of
// the first commit): called members only.
package com.intellij.jupyter.py.utils

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterPyBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.JupyterPyBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
