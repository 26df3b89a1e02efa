// Stand-in for the host (remote servers: a cloud application's runtime): called members only.
// Java, as the host's own is, so that Kotlin callers read its getters as properties.
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;

public abstract class CloudApplicationRuntime extends DeploymentRuntime {
  private final String myApplicationName;
  private DeploymentModel myDeploymentModel;

  public CloudApplicationRuntime(String applicationName) {
    myApplicationName = applicationName;
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  /** The connection and status under which the host shows this runtime. */
  public DeploymentModel getDeploymentModel() {
    return myDeploymentModel;
  }

  public void setDeploymentModel(DeploymentModel deploymentModel) {
    myDeploymentModel = deploymentModel;
  }

  public abstract ServerTaskExecutor getTaskExecutor();

  public abstract AgentTaskExecutor getAgentTaskExecutor();

  public abstract ServerType<?> getCloudType();

  public static class DeploymentModel {
    private final ServerConnection<?> myConnection;
    private final DeploymentStatus myStatus;

    public DeploymentModel(ServerConnection<?> connection, DeploymentStatus status) {
      myConnection = connection;
      myStatus = status;
    }

    public ServerConnection<?> getConnection() {
      return myConnection;
    }

    public DeploymentStatus getStatus() {
      return myStatus;
    }
  }
}
