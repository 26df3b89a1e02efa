// Stand-in for the host (IDE platform, test runner): called members only.
package com.intellij.execution.testframework

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

/** Settings of a test run's console. */
abstract class TestConsoleProperties(val configuration: RunConfiguration, val testFrameworkName: String, val executor: Executor) {
  val project: Project get() = configuration.project
}
