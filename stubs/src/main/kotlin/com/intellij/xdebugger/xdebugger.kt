// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointManager

/** A line (from 0) in a file. */
class XSourcePosition(val file: VirtualFile, val line: Int)

/** The project's debugger state; one per project. */
class XDebuggerManager private constructor() {
  val breakpointManager: XBreakpointManager = XBreakpointManager()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager =
      project.getUserData(KEY) ?: XDebuggerManager().also { project.putUserData(KEY, it) }

    private val KEY = com.intellij.openapi.util.Key.create<XDebuggerManager>("XDebuggerManager")
  }
}
