package com.intellij.jupyter.py.variables.inline

import com.jetbrains.python.debugger.PyDebugValue

/** A value shown inline at an offset of its line. */
data class OffsetValuePair(val offset: Int, val debugValue: PyDebugValue)
