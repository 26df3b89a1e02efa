/*
 * Supplies DAP launch arguments for Jupyter Python debugging, claiming only
 * JupyterPythonDapRunProfile. It builds an attach request for JupyterPythonDapAdapter with one
 * justMyCode flag, read from the global Jupyter settings each time arguments are requested.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.configurations.RunProfile
import com.intellij.jupyter.core.editor.settings.JupyterDebuggerStepIntoMode
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapLaunchArgumentsProvider
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.LaunchRequestArguments

class JupyterPythonDapLaunchArgumentsProvider : DapLaunchArgumentsProvider {
  override fun isApplicable(executorId: String, profile: RunProfile): Boolean {
    return profile is JupyterPythonDapRunProfile
  }

  override fun getLaunchArguments(project: Project, profile: RunProfile): LaunchRequestArguments {
    // True only for MY_CODE_ONLY; any other step-into mode sends false.
    val justMyCode: Boolean = JupyterSettings.getInstance().debuggerStepIntoMode == JupyterDebuggerStepIntoMode.MY_CODE_ONLY
    return LaunchRequestArguments(
      JupyterPythonDapAdapter,
      DapStartRequest.Attach,
      mapOf(
        "justMyCode" to justMyCode
      )
    )
  }
}
