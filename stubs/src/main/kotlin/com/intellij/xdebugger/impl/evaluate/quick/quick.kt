// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.impl.evaluate.quick

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.impl.frame.XValueMarkers

/** Makes the value trees of debugger popups. */
class XDebuggerTreeCreator(project: Project, editorsProvider: XDebuggerEditorsProvider?, position: XSourcePosition?,
                           markers: XValueMarkers?)
