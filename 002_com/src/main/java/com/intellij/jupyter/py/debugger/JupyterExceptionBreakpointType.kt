package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import javax.swing.Icon
import javax.swing.ImageIcon

/** The exception a notebook's debugger stops at; null stops at any exception. */
class JupyterExceptionBreakpointProperties(@JvmField var myException: String? = null) :
  XBreakpointProperties<JupyterExceptionBreakpointProperties>()

/** Stops a notebook's debugger when a cell raises an exception. */
class JupyterExceptionBreakpointType :
  XBreakpointType<XBreakpoint<JupyterExceptionBreakpointProperties>, JupyterExceptionBreakpointProperties>(
    "jupyter-exception", "Jupyter Exception Breakpoints") {
  override fun getEnabledIcon(): Icon = ImageIcon()
}
