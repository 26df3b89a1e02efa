// Stand-in for the host (Python plug-in, run): called members only. Every interpreter is local.
package com.jetbrains.python.run

import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class PythonTargetInterpreter(val targetEnvironmentRequest: TargetEnvironmentRequest)

object PythonInterpreterTargetEnvironmentFactory {
  @JvmStatic
  fun findPythonTargetInterpreter(sdk: Sdk, project: Project): PythonTargetInterpreter = PythonTargetInterpreter(LocalTargetEnvironmentRequest())
}
