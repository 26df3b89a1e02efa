// Stand-in for the host (IDE platform, test runner): called members only.
package com.intellij.execution.testframework.sm

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter

/** Console properties that parse the test output with their own converter. */
interface SMCustomMessagesParsing {
  fun createTestEventsConverter(testFrameworkName: String, consoleProperties: TestConsoleProperties): OutputToGeneralTestEventsConverter
}
