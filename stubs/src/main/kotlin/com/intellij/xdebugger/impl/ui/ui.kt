// Stand-in for the host (IDE platform, debugger): called members only.
package com.intellij.xdebugger.impl.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.xdebugger.XDebugSession

object DebuggerUIUtil {
  /** The session of the debugger tab an action runs in. */
  @JvmField
  val SESSION_KEY: DataKey<XDebugSession> = DataKey.create("XDebugSessionTab.XDebugSession")

  @JvmStatic
  fun getSession(e: AnActionEvent): XDebugSession? = e.getData(SESSION_KEY)
}

/** A debug session's tab. */
class XDebugSessionTab {
  var watchesView: com.intellij.xdebugger.impl.frame.XWatchesView? = null
}

object XDebuggerUIConstants {
  @JvmField val ERROR_MESSAGE_ICON: javax.swing.Icon = com.intellij.icons.NamedIcon("General.Error")
}
