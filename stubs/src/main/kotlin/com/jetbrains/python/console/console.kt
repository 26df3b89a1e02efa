// Stand-in for the host (Python plug-in, console): called members only.
package com.jetbrains.python.console

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

/** The Python debug console, attached to a process. */
class PythonDebugLanguageConsoleView(val project: Project) : ConsoleView {
  @Volatile
  var processHandler: ProcessHandler? = null
    private set

  fun attachToProcess(processHandler: ProcessHandler) { this.processHandler = processHandler }
}

/** Builds the debug console of a Python process. */
class PyDebugConsoleBuilder(private val project: Project, private val sdk: Any?) {
  fun getConsole(): ConsoleView = PythonDebugLanguageConsoleView(project)
}
