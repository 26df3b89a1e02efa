// Stand-in for the host (remote servers: deployments): called members only.
package com.intellij.remoteServer.runtime.deployment

enum class DeploymentStatus { DEPLOYED, NOT_DEPLOYED }
