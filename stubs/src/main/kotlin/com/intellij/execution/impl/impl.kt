// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

/** The plain console: keeps the text printed to it. */
open class ConsoleViewImpl(val project: Project, val viewer: Boolean) : ConsoleView {
  private val text = StringBuilder()
  var state: ConsoleState = object : ConsoleState.NotStartedStated() {}

  val content: String get() = synchronized(text) { text.toString() }
  override fun print(text: String) { synchronized(this.text) { this.text.append(text) } }

  fun attachToProcess(processHandler: ProcessHandler) { state = state.attachTo(this, processHandler) }
}

/** What a console does when a process is attached to it. */
abstract class ConsoleState {
  abstract fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState

  /** No process attached yet. */
  abstract class NotStartedStated : ConsoleState() {
    override fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState = this
  }
}
