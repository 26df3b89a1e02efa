// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

class StartupManager private constructor() {
  /** The project is open and initialized once the start hands it over: [runnable] runs at once. */
  fun runWhenProjectIsInitialized(runnable: Runnable) = runnable.run()
  /** The start hands the project over opened: [runnable] runs at once. */
  fun runAfterOpened(runnable: Runnable) = runnable.run()

  companion object {
    private val instance = StartupManager()
    @JvmStatic
    fun getInstance(project: Project): StartupManager = instance
  }
}

interface ProjectActivity {
  suspend fun execute(project: Project)
}
