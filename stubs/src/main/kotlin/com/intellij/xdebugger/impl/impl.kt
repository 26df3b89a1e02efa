// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.impl

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.frame.XValueMarkers
import com.intellij.xdebugger.impl.ui.XDebugSessionTab

/** The debug session of the debugger's UI: its tab and the values the user marked. */
open class XDebugSessionImpl(project: Project) : XDebugSession(project) {
  var valueMarkers: XValueMarkers? = null
  var sessionTab: XDebugSessionTab? = null
}
