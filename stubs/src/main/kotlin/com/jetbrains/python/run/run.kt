// Stand-in for the host (Python plug-in, run): called members only. Every interpreter is local.
package com.jetbrains.python.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.PythonHelper
import java.nio.file.Path
import standin.host.HostLog

class PythonTargetInterpreter(val targetEnvironmentRequest: TargetEnvironmentRequest)

object PythonInterpreterTargetEnvironmentFactory {
  @JvmStatic
  fun findPythonTargetInterpreter(sdk: Sdk, project: Project): PythonTargetInterpreter = PythonTargetInterpreter(LocalTargetEnvironmentRequest())

}

abstract class PyRunConfigurationFactory {
  companion object {
    private val instance: PyRunConfigurationFactory = PyRunConfigurationFactoryEx()
    @JvmStatic
    fun getInstance(): PyRunConfigurationFactory = instance
  }
}

/** Adds a run configuration made by the factory to the module's project, and selects it. */
class PyRunConfigurationFactoryEx : PyRunConfigurationFactory() {
  fun createRunConfiguration(module: Module, factory: ConfigurationFactory): RunnerAndConfigurationSettings {
    val settings = RunnerAndConfigurationSettings(factory.createTemplateConfiguration(module.project).also { it.name = module.name })
    RunManager.getInstance(module.project).addConfiguration(settings)
    HostLog.event("run configuration created: ${settings.name} (${settings.getConfiguration().javaClass.simpleName})")
    return settings
  }
}

/** Runs the interpreter with a helper or a script and parameters, and waits for it. */
class PythonTask(private val module: Module, private val title: String, private val sdk: Sdk) {
  private var helper: PythonHelper? = null
  private var runnerScript: String? = null
  private var workingDirectory: String? = null
  private val parameters = mutableListOf<String>()

  fun setHelper(helper: PythonHelper) { this.helper = helper }
  fun setRunnerScript(script: String) { runnerScript = script }
  fun setWorkingDirectory(dir: String) { workingDirectory = dir }
  fun addParameter(parameter: String?) { parameters += parameter ?: "" }
  fun addPathParameter(path: Path) { parameters += path.toString() }
  fun setParameters(params: List<String?>) { parameters.clear(); params.forEach { addParameter(it) } }

  /** The output; fails when the process does. */
  @Throws(ExecutionException::class)
  fun runNoConsole(): String {
    // A set helper's arguments take the place of the runner script, which is used only when no
    // helper is set; the real host runs helper scripts from its helpers folder, not a `-m`
    // command.
    val command = listOf(sdk.homePath ?: throw ExecutionException("no interpreter")) +
                  (helper?.pythonArgs?.toList() ?: listOfNotNull(runnerScript)) + parameters
    HostLog.event("$title: ${command.joinToString(" ")}")
    val process = try {
      ProcessBuilder(command).directory(workingDirectory?.let { java.io.File(it) }).redirectErrorStream(true).start()
    }
    catch (e: java.io.IOException) {
      throw ExecutionException(e.message, e)
    }
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) throw ExecutionException(output.trim())
    return output
  }
}
