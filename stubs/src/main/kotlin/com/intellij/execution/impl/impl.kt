// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

/** The plain console, in the state that a process attached to it puts it in. */
open class ConsoleViewImpl(val project: Project, val viewer: Boolean) : ConsoleView {
  var state: ConsoleState = object : ConsoleState.NotStartedStated() {}
}

/** What a console does when a process is attached to it. */
abstract class ConsoleState {
  abstract fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState

  /** No process attached yet. */
  abstract class NotStartedStated : ConsoleState() {
    override fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState = this
  }
}
