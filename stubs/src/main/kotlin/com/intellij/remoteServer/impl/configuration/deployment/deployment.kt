// Stand-in for the host (remote servers: deploy-to-server run configurations): called members only.
package com.intellij.remoteServer.impl.configuration.deployment

import com.intellij.execution.RunConfiguration
import com.intellij.remoteServer.ServerType

/** A run configuration that deploys [deploymentConfiguration] to a server of [serverType]. */
class DeployToServerRunConfiguration<D : Any>(override val name: String, val serverType: ServerType<*>, val deploymentConfiguration: D) : RunConfiguration
