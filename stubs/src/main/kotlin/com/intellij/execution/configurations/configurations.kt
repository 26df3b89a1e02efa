// Stand-in for the host (IDE platform, run/debug): called members only.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

/** A run configuration of a project. */
open class RunConfiguration(val project: Project, var name: String)

/** Makes run configurations of one kind. */
abstract class ConfigurationFactory {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

/** Program parameters, as a command line splits them (quotes keep spaces). */
class ParametersList {
  private val list = mutableListOf<String>()

  fun addParametersString(text: String?) {
    if (text == null) return
    list += com.intellij.util.execution.ParametersListUtil.parse(text)
  }

  /** Replaces the first parameter starting with [prefix] by [replacement] (dropped when empty), or appends it. */
  fun replaceOrAppend(prefix: String, replacement: String) {
    val i = list.indexOfFirst { it.startsWith(prefix) }
    if (i >= 0) { if (replacement.isEmpty()) list.removeAt(i) else list[i] = replacement }
    else if (replacement.isNotEmpty()) list += replacement
  }

  fun addProperty(name: String, value: String) = replaceOrAppend("-D$name=", "-D$name=$value").also {
    list.removeAll { it == "-D$name" }
  }

  fun getPropertyValue(name: String): String? = list.lastOrNull { it.startsWith("-D$name=") }?.substringAfter('=')

  val parametersString: String get() = list.joinToString(" ") { if (' ' in it) "\"$it\"" else it }
}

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
