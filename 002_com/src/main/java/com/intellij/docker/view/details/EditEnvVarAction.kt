/*
 * Edits an environment variable through a performer seeded with the current one; on success the
 * run configuration drops entries equal to the old variable and appends the new one.
 */
package com.intellij.docker.view.details

import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl

internal class EditEnvVarAction(private val tab: DockerContainerDashboardTab, private val env: DockerEnvVar) : Function0<Unit> {
  override fun invoke() {
    val newEnvVar = EditEnvVarPerformer(NewEnvVarFunction(tab), tab.myEnvironmentsModel, env).perform() ?: return
    tab.modifyRunConfig { it.envVars = (it.envVars.filter { it != env } + (newEnvVar as DockerEnvVarImpl)).toMutableList() }
  }
}
