package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.XSourcePosition

/** A debugger position shown in the notebook editor: the same file and line as [position]. */
class JupyterEditorSourcePosition(val position: XSourcePosition) : XSourcePosition(position.file, position.line)
