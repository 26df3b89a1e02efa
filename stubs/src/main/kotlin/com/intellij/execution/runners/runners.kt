// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project

/** Starts run profiles with an executor. */
interface ProgramRunner<S> {
  val runnerId: String
}

/** One start of a run profile: with which executor, in which project. */
class ExecutionEnvironment(val executor: Executor, val runProfile: RunProfile, val project: Project)
