/*
 * Identifies the Jupyter Python debug adapter by id and display name.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.platform.dap.DebugAdapterId

object JupyterPythonDapAdapter : DebugAdapterId("JupyterPythonDap", "Jupyter Python DAP") {
}
