/*
 * Python position whose file path is the cell id as text.
 */
package com.intellij.jupyter.py.debugger

import com.jetbrains.python.debugger.PySourcePosition

class JupyterSourcePosition(cellId: Int, line: Int) : PySourcePosition(cellId.toString(), line)
