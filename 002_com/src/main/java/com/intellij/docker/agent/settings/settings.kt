/*
 * Value types for container settings: env vars, port bindings and volume bindings. Each has an
 * interface and a mutable data class whose defaults give an empty entry, plus a read-only config
 * that holds arrays of them.
 */
package com.intellij.docker.agent.settings

interface DockerEnvVar {
  val name: String
  val value: String
}

data class DockerEnvVarImpl(override var name: String = "", override var value: String = "") : DockerEnvVar

interface DockerPortBinding {
  val hostIp: String?
  val hostPort: Int?
  val containerPort: Int
  val protocol: String
}

/**
 * Defaults are no host IP or host port, container port 0 and protocol "tcp".
 */
data class DockerPortBindingImpl(override var hostIp: String? = null, override var hostPort: Int? = null,
                                 override var containerPort: Int = 0, override var protocol: String = "tcp") : DockerPortBinding

interface DockerVolumeBinding {
  val hostPath: String
  val containerPath: String
}

data class DockerVolumeBindingImpl(override var hostPath: String = "", override var containerPath: String = "") : DockerVolumeBinding

/** Settings read back from a container. */
class DockerAgentContainerConfigImpl(private val envVars: Array<DockerEnvVar>?, private val portBindings: Array<DockerPortBinding>?,
                                     private val volumeBindings: Array<DockerVolumeBinding>?) : DockerAgentContainerConfig {
  /**
   * A null array means the setting was absent, which recreateContainer treats as unset and fills
   * from the old container.
   */
  override fun getEnvVars(): Array<DockerEnvVar>? = envVars
  override fun getPortBindings(): Array<DockerPortBinding>? = portBindings
  override fun getVolumeBindings(): Array<DockerVolumeBinding>? = volumeBindings
}
