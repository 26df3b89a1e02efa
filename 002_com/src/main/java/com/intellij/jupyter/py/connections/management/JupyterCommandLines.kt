package com.intellij.jupyter.py.connections.management

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import java.util.UUID
import org.jetbrains.plugins.notebooks.jupyter.connections.JupyterManagedServerConfiguration
import org.jetbrains.plugins.notebooks.jupyter.connections.settings.ClassicManagedServerJupyterModuleConnectionSettings

/** The SDK's interpreter; without one, this machine's python3. */
private fun pythonOf(sdk: Sdk?): String = sdk?.homePath ?: "python3"

/** `python -m jupyter <notebook|server> list` on the SDK's target. */
fun jupyterListTargetedCommandLine(request: TargetEnvironmentRequest,
                                   indicator: ProgressIndicator,
                                   sdk: Sdk,
                                   moduleArg: String): Pair<TargetEnvironment, TargetedCommandLine> =
  request.prepareEnvironment(indicator) to TargetedCommandLine(listOf(pythonOf(sdk), "-m", "jupyter", moduleArg, "list"))

/**
 * `python -m <default command>` in the configuration's folder, signed with a fresh token
 * (JUPYTER_TOKEN): the command's first word is the package to run (`notebook` or `jupyterlab`).
 * Jupyter refuses to run as root unless told to allow it.
 */
fun createJupyterStartCommandLine(request: TargetEnvironmentRequest,
                                  indicator: ProgressIndicator,
                                  managedServerConfiguration: JupyterManagedServerConfiguration,
                                  settings: ClassicManagedServerJupyterModuleConnectionSettings?,
                                  sdk: Sdk?,
                                  project: Project): Pair<TargetEnvironment, TargetedCommandLine> {
  val command = sdk?.let { JupyterManagementUtils.detectDefaultCommand(project, it) } ?: "notebook --no-browser"
  val rootArgument = if (System.getProperty("user.name") == "root") listOf("--allow-root") else emptyList()
  val commandLine = TargetedCommandLine(listOf(pythonOf(sdk), "-m") + command.split(' ') + rootArgument,
                                        mapOf("JUPYTER_TOKEN" to UUID.randomUUID().toString().replace("-", "")),
                                        managedServerConfiguration.path)
  return request.prepareEnvironment(indicator) to commandLine
}
