/*
 * Adds an environment variable through a performer bound to the tab's list model, then appends the
 * result to the container's run configuration; a null result ends the action.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.settings.DockerEnvVarImpl

internal class AddEnvVarAction(private val tab: DockerContainerDashboardTab) : Function0<Unit> {
  override fun invoke() {
    val newEnvVar = AddEnvVarPerformer(NewEnvVarFunction(tab), tab.myEnvironmentsModel).perform() ?: return
    tab.modifyRunConfig { it.envVars = (it.envVars + (newEnvVar as DockerEnvVarImpl)).toMutableList() }
  }
}
