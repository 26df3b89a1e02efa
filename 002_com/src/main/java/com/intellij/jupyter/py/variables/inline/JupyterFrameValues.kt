package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyDebugValue

/** The Python values of one frame by name, and the scope ([scopeOwner]) whose names they are. */
class JupyterFrameValues(val scopeOwner: ScopeOwner?) {
  private val values = HashMap<String, PyDebugValue>()

  @Synchronized
  fun update(frameVars: XValueChildrenList) {
    for (i in 0 until frameVars.size()) {
      (frameVars.getValue(i) as? PyDebugValue)?.let { values[frameVars.getName(i)] = it }
    }
  }

  @Synchronized
  fun getValue(name: String): PyDebugValue? = values[name]
}
