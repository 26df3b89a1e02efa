/*
 * Function object that maps a Docker agent application to its unique name.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.DockerAgentApplication

internal object AgentApplicationUniqueName : (DockerAgentApplication) -> String {
  override fun invoke(application: DockerAgentApplication): String = application.uniqueName
}
