// Stand-in for the host (Python plug-in, debugger): called members only.
package com.jetbrains.python.debugger

import com.intellij.xdebugger.frame.XValue

/** Evaluates expressions in a Python frame (a debugged process or a notebook kernel). */
interface PyFrameAccessor

/** A Python value of the debugger: its name, its type's name (e.g. "ndarray"), the frame it lives in and its full expression. */
open class PyDebugValue(val name: String, val type: String?, val frameAccessor: PyFrameAccessor? = null, val fullName: String = name) : XValue()
