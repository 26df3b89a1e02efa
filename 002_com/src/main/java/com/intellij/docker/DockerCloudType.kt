/*
 * Registers Docker engines as a server type. Connecting builds an agent for the configured API URL
 * and reports a runtime instance. That instance lists the engine's containers, images, volumes and
 * networks as Services view entries. Runtime objects stay in the context's cache under each
 * resource's key and are reused across listings, while container statuses are recomputed each
 * time. Failures go to the callback as a message.
 */
package com.intellij.docker

import com.intellij.docker.agent.impl.DockerAgentImplKt
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerDeployedContainerRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntimeImpl
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.icons.NamedIcon
import com.intellij.remoteServer.ServerType
import com.intellij.remoteServer.configuration.ServerConfiguration
import com.intellij.remoteServer.runtime.ConnectionCallback
import com.intellij.remoteServer.runtime.ServerConnector
import com.intellij.remoteServer.runtime.ServerRuntimeInstance
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import javax.swing.Icon

/** Docker servers in the Services view. */
class DockerCloudType : ServerType<DockerCloudConfiguration>("docker") {
  override val presentableName: String get() = "Docker"

  override fun createDefaultConfiguration(): DockerCloudConfiguration = DockerCloudConfiguration()

  /**
   * Each call returns a new connector, which reads apiUrl only when connect runs.
   */
  override fun createConnector(configuration: DockerCloudConfiguration): ServerConnector<*> = object : ServerConnector<DockerDeploymentConfiguration>() {
    override fun connect(callback: ConnectionCallback<DockerDeploymentConfiguration>) {
      try {
        val agent = DockerAgentImplKt()
        // The engine's client: here the stand-in engine's, for the engine the API URL names.
        agent.connect(standin.docker.DockerEngines.connect(configuration.apiUrl)) { dockerNotificationLater(it) }
        // Reached only when connecting did not throw, so the instance wraps a connected agent.
        callback.connected(DockerServerRuntimeInstance(agent))
      }
      catch (e: Exception) {
        // Any Exception is reported, not rethrown; one without a message is reported by its
        // toString, e.g. its class name.
        callback.errorOccurred(e.message ?: e.toString())
      }
    }
  }

  private fun dockerNotificationLater(message: String) =
    com.intellij.docker.ui.utils.dockerNotification(message, null, com.intellij.notification.NotificationType.ERROR)

  companion object {
    @JvmStatic
    fun getInstance(): DockerCloudType = EP_NAME.extensionList.filterIsInstance<DockerCloudType>().first()
  }
}

/** Where the engine's API is. */
class DockerCloudConfiguration : ServerConfiguration {
  var apiUrl: String = "standin://default"

  override fun loadState(state: String) {
    apiUrl = state
  }
}

/** What a Docker run configuration deploys: the container's env, ports and volumes. */
class DockerDeploymentConfiguration {
  var envVars: MutableList<DockerEnvVarImpl> = mutableListOf()
  var portBindings: MutableList<DockerPortBindingImpl> = mutableListOf()
  var volumeBindings: MutableList<DockerVolumeBindingImpl> = mutableListOf()
}

/** A connected engine: its containers, images, volumes and networks as deployments. */
class DockerServerRuntimeInstance(val agent: DockerAgentImplKt) : ServerRuntimeInstance<DockerDeploymentConfiguration>() {
  val context: DockerRuntimeContext = DockerRuntimeContext(agent)

  override fun computeDeployments(callback: ComputeDeploymentsCallback) {
    val cache = context.runtimesCache
    fun add(runtime: DockerRuntime, status: DeploymentStatus) = callback.addDeployment(runtime.applicationName, runtime, status)
    try {
      for (container in agent.containers) {
        // The runtime kind is chosen when a container is first seen: the run-configuration label
        // gives a deployed-container runtime, and because the runtime is cached, later label
        // changes don't switch it.
        val runtime = cache.getOrPut(container.containerId) {
          if (container.containerLabels.containsKey("com.intellij.docker.source.run.configuration")) DockerDeployedContainerRuntime(container, context)
          else DockerContainerRuntime(container, context)
        }
        // Only the state "running" counts as deployed; e.g. "exited" gives NOT_DEPLOYED.
        add(runtime, if (container.container.state == "running") DeploymentStatus.DEPLOYED else DeploymentStatus.NOT_DEPLOYED)
      }
      for (image in agent.getImages(null, false)) add(cache.getOrPut(image.imageId) { DockerImageRuntime(image, context) }, DeploymentStatus.DEPLOYED)
      // Volume and network keys carry "volume:" and "network:" prefixes, so they can't equal a raw
      // container or image id in the same cache.
      for (volume in agent.volumes) add(cache.getOrPut(volume.uniqueName) { DockerVolumeRuntime(volume, context) }, DeploymentStatus.DEPLOYED)
      for (network in agent.networks) add(cache.getOrPut(network.uniqueName) { DockerNetworkRuntimeImpl(network, context) }, DeploymentStatus.DEPLOYED)
      // Reported only after all four lists are added; an exception midway leaves earlier entries
      // added and ends in errorOccurred instead.
      callback.succeeded()
    }
    catch (e: Exception) {
      callback.errorOccurred(e.message ?: e.toString())
    }
  }
}

object DockerIcons {
  @JvmField val SingleImage: Icon = NamedIcon("Docker.SingleImage")
  @JvmField val Container: Icon = NamedIcon("Docker.Container")
  @JvmField val RunningContainer: Icon = NamedIcon("Docker.RunningContainer")
}
