/*
 * Debug process for a notebook session whose only override returns a new Python debugger editors
 * provider on each call.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider

class JupyterNotebookSessionGetDebugProcess1 internal constructor(receiver: JupyterNotebookSession) : XDebugProcess(receiver ) {
  override fun getEditorsProvider(): PyDebuggerEditorsProvider {
    return PyDebuggerEditorsProvider()
  }
}
