// Stand-in for the host (IDE platform): called members only.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class RunnerAndConfigurationSettings(private val configuration: RunConfiguration) {
  fun getConfiguration(): RunConfiguration = configuration
  val name: String get() = configuration.name
}

/** The project's run configurations; the last one added is selected. */
class RunManager private constructor() {
  val allSettings: MutableList<RunnerAndConfigurationSettings> = java.util.concurrent.CopyOnWriteArrayList()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun addConfiguration(settings: RunnerAndConfigurationSettings) {
    allSettings += settings
    selectedConfiguration = settings
  }

  companion object {
    private val KEY = Key.create<RunManager>("RunManager")
    @JvmStatic
    fun getInstance(project: Project): RunManager = synchronized(project) {
      project.getUserData(KEY) ?: RunManager().also { project.putUserData(KEY, it) }
    }
  }
}
