package com.intellij.jupyter.py.variables.inline

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition

/** The position inline values of a notebook are shown for: the notebook's code (a file in memory has none), from its first line. */
class JupyterInlineValuePosition(file: VirtualFile?) : XSourcePosition(requireNotNull(file) { "inline values of code in no file" }, 0)
