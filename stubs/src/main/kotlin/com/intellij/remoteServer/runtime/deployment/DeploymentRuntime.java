// Stand-in for the host (remote servers: a deployment's runtime): called members only. Java, as
// the host's own is, so that Kotlin callers read its getters as properties.
package com.intellij.remoteServer.runtime.deployment;

public abstract class DeploymentRuntime {
  public boolean isUndeploySupported() {
    return true;
  }

  public abstract void undeploy(UndeploymentTaskCallback callback);

  public DeploymentStatus getStatus() {
    return null;
  }

  public interface UndeploymentTaskCallback {
    void succeeded();

    void errorOccurred(String errorMessage);
  }
}
