package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants
import com.jetbrains.python.debugger.PyDebugValue

object JupyterInlineValueCustomizer {
  /** A value that the kernel failed to read is marked as an error on its node, so the renderer shows it as one. */
  fun customize(value: PyDebugValue) {
    if (!value.isErrorOnEval) return
    value.valueNodes.forEach { it.icon = XDebuggerUIConstants.ERROR_MESSAGE_ICON }
  }
}
