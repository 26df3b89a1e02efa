// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

/** A run configuration of a project. */
open class RunConfiguration(val project: Project, val name: String)

/** What can be run or debugged: a run configuration, or a piece of a file. */
interface RunProfile {
  fun getState(executor: com.intellij.execution.Executor, environment: com.intellij.execution.runners.ExecutionEnvironment): RunProfileState?
  fun getName(): String
  fun getIcon(): javax.swing.Icon?
}

/** A run profile ready to start. */
interface RunProfileState {
  fun execute(executor: com.intellij.execution.Executor?, runner: com.intellij.execution.runners.ProgramRunner<*>): com.intellij.execution.ExecutionResult?
}
