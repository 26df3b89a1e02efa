package com.intellij.docker.agent;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Image;
import org.jetbrains.annotations.Nullable;

/** The plug-in's side of one Docker engine: its client and the engine's resources. */
public interface DockerAgent {
  DockerClient getDockerClient();

  DockerAgentApplication[] getApplications();

  DockerAgentContainer[] getContainers();

  DockerAgentNetwork[] getNetworks();

  DockerAgentVolume[] getVolumes();

  /** Images carrying the "key=value" [label] (all images when null); intermediate ones too when [all]. */
  DockerAgentImage[] getImages(@Nullable String label, boolean all);

  default DockerAgentImage[] getImages(@Nullable String label) {
    return getImages(label, false);
  }

  @Nullable Image findImageByIdOrTag(String idPrefixOrTag);
}
