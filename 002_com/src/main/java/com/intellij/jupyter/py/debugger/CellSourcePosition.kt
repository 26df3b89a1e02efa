package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.XSourcePosition

/** Where a notebook cell starts: the notebook file and the line of the cell's first character. */
data class CellSourcePosition(val start: XSourcePosition)
