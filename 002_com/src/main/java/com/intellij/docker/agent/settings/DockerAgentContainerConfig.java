package com.intellij.docker.agent.settings;

/** The settings a container is created with. */
public interface DockerAgentContainerConfig {
  DockerEnvVar[] getEnvVars();

  DockerPortBinding[] getPortBindings();

  DockerVolumeBinding[] getVolumeBindings();

  /** Settings with nothing set; subclasses supply what they have. */
  class Adapter implements DockerAgentContainerConfig {
    @Override
    public DockerEnvVar[] getEnvVars() {
      return null;
    }

    @Override
    public DockerPortBinding[] getPortBindings() {
      return null;
    }

    @Override
    public DockerVolumeBinding[] getVolumeBindings() {
      return null;
    }
  }
}
