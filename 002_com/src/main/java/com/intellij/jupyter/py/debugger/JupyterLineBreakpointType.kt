package com.intellij.jupyter.py.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import javax.swing.Icon
import javax.swing.ImageIcon

/** Line breakpoints in the code cells of a notebook; the debugger maps their lines to the cells. */
class JupyterLineBreakpointType : XLineBreakpointType<XBreakpointProperties<*>>("jupyter-line", "Jupyter Line Breakpoints") {
  override fun getEnabledIcon(): Icon = ImageIcon()

  override fun createBreakpointProperties(file: VirtualFile, line: Int): XBreakpointProperties<*>? = null

  override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean = file.extension == "ipynb"
}
