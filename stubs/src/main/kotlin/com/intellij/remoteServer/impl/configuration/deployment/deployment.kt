// Stand-in for the host (remote servers: deploy-to-server run configurations): called members only.
package com.intellij.remoteServer.impl.configuration.deployment

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.ServerType

/** A run configuration that deploys [deploymentConfiguration] to a server of [serverType]. */
class DeployToServerRunConfiguration<D : Any>(project: Project, name: String, val serverType: ServerType<*>, val deploymentConfiguration: D) :
  RunConfiguration(project, name)
