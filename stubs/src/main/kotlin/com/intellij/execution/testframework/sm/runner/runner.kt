// Stand-in for the host (IDE platform, test runner): called members only.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Executor
import com.intellij.execution.Location
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

/** Turns a test process's output into test events. */
open class OutputToGeneralTestEventsConverter(testFrameworkName: String, consoleProperties: TestConsoleProperties)

/** Finds the places that test urls (`protocol://path`) point at. */
interface SMTestLocator {
  fun getLocation(protocol: String, path: String, project: Project, scope: GlobalSearchScope): List<Location<*>>
}

open class SMTRunnerConsoleProperties(runProfile: RunConfiguration, testFrameworkName: String, executor: Executor) :
  TestConsoleProperties(runProfile, testFrameworkName, executor) {
  var isPrintTestingStartedTime: Boolean = true

  open fun createConsole(): ConsoleView = ConsoleViewImpl(project, true)
  open fun getTestLocator(): SMTestLocator? = null
}
