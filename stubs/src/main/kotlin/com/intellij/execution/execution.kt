// Stand-in for the host (IDE platform): called members only.
package com.intellij.execution

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

interface RunConfiguration {
  val name: String
}

/** The run configurations of a project. */
class RunManager private constructor() {
  val allConfigurationsList: MutableList<RunConfiguration> = CopyOnWriteArrayList()

  fun addConfiguration(configuration: RunConfiguration) { allConfigurationsList += configuration }

  companion object {
    private val KEY = Key.create<RunManager>("run manager")

    @JvmStatic
    fun getInstance(project: Project): RunManager =
      synchronized(KEY) { project.getUserData(KEY) ?: RunManager().also { project.putUserData(KEY, it) } }
  }
}
