package com.intellij.docker.runtimes;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import org.jetbrains.annotations.Nullable;

/** A node of the Docker tree in the Services view: a container, image, volume, network or compose part. */
public interface DockerRuntimeBase {
  Logger LOG = Logger.getInstance(DockerRuntimeBase.class);

  String getApplicationName();

  ServerTaskExecutor getTaskExecutor();

  AgentTaskExecutor getAgentTaskExecutor();

  void setParent(@Nullable DockerParentRuntime parent);
}
