// Stand-in for the host (split-mode frontend run content): called members only.
package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.TextControlId

object ThinClientRunContentHost {
  /** A console whose text is the backend's text control [id]. */
  class TextControlConsole(project: Project, val id: TextControlId) : ConsoleViewImpl(project, true)

  @JvmStatic
  fun createTextControlConsole(project: Project, id: TextControlId, state: ConsoleState): ConsoleView =
    TextControlConsole(project, id).also { it.state = state }
}
