// Stand-in for the host (Jupyter core plug-in, settings): called members only.
package com.intellij.jupyter.core.editor.settings

enum class JupyterDebuggerStepIntoMode { MY_CODE_ONLY, ALL_CODE }

/** The Jupyter settings of the application. */
class JupyterSettings {
  var debuggerStepIntoMode: JupyterDebuggerStepIntoMode = JupyterDebuggerStepIntoMode.MY_CODE_ONLY

  companion object {
    private val instance = JupyterSettings()

    @JvmStatic
    fun getInstance(): JupyterSettings = instance
  }
}
