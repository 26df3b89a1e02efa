/*
 * Dashboard tab for one container: it builds a scaffold with a header and a scrollable body, fills
 * list models of environment variables, ports and volumes from an inspection, and writes edits
 * back to the run configuration named in the container's labels. applyConfig recreates the
 * container with a new config, reconnects it to the networks it had joined and selects the new
 * node in the servers tree.
 */
package com.intellij.docker.view.details

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.settings.DockerAgentContainerConfig
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.util.joinToSingleFuture
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeployedContainerRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.utils.DockerUtils
import com.intellij.openapi.diagnostic.logger
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNodeSelector
import com.intellij.ui.content.Content
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

class DockerContainerDashboardTab(tabManager: DockerTabManager, runtime: DockerApplicationRuntime, preferredPosition: Int? = null) : DockerAbstractDashboardTab<DockerApplicationRuntime>(tabManager, runtime, preferredPosition) {
  /**
   * These models are passed to the add and edit performers and filled once the inspection in
   * onCreateContent completes.
   */
  internal val myEnvironmentsModel: DefaultListModel<DockerEnvVar> = DefaultListModel()
  internal val myPortsModel = DefaultListModel<DockerPortBinding>()
  internal val myVolumesModel = DefaultListModel<DockerVolumeBinding>()
  private val myNodeSelector = RemoteServersDeploymentManager.getInstance(tabManager.project).nodeSelector

  override fun createScaffold(): Scaffold {
    return Scaffold {
      headerSegment(this, runtime, myNodeSelector)
      scrollableSegment(ContainerScrollableSegment(this@DockerContainerDashboardTab))
    }
  }

  companion object {
    /**
     * Takes no tab, so the header segment can be built from a runtime and node selector alone.
     */
    fun headerSegment(scaffold: Scaffold, runtime: DockerApplicationRuntime, nodeSelector: ServersTreeNodeSelector): Scaffold.SimpleSegment {
      return scaffold.segment(HeaderSegmentContent(runtime, nodeSelector))
    }
  }

  override fun onCreateContent(content: Content) {
    // The models fill asynchronously after inspection, not when the content is created; null lists
    // add nothing.
    runtime.promiseInspect().thenAccept {
      myEnvironmentsModel.addAll(it.envVars?.toList() ?: listOf())
      myPortsModel.addAll(it.portBindings?.toList() ?: listOf())
      myVolumesModel.addAll(it.volumeBindings?.toList() ?: listOf())
    }
  }

  /**
   * Looks the id up in the runtimes cache with a prefixed key and returns null when nothing is
   * cached or the entry is not a DockerNetworkRuntime.
   */
  internal fun findNetworkById(id: String): DockerNetworkRuntime? {
    val cacheId = when (DockerNetworkRuntime::class) {
      DockerVolumeRuntime::class -> "volume:$id"
      DockerNetworkRuntime::class -> "network:$id"
      else -> id
    }
    return runtime.context.runtimesCache.tryGetRuntimeById(cacheId) as? DockerNetworkRuntime
  }

  internal fun modifyRunConfig(func: (DockerDeploymentConfiguration) -> Unit) {
    // Does nothing unless the container carries the source run configuration label and a Docker
    // run configuration with exactly that name exists; only the first match is passed to func.
    val labels = runtime.agentContainer?.containerLabels ?: return
    val runConfigName = labels["com.intellij.docker.source.run.configuration"] ?: return
    val runConfig = DockerUtils.getDockerRunConfigs(project).firstOrNull { it.config.name == runConfigName } ?: return
    func(runConfig.deploymentConfiguration)
  }

  internal fun applyConfig(config: DockerAgentContainerConfig): CompletableFuture<Unit> {
    // Inspects each network known to the agent that is found in the cache and keeps those whose
    // container map includes this container id; a null map counts as not connected.
    val connectedNetworks = runtime.agent.networks.asSequence()
      .map { it.id }
      .mapNotNull { findNetworkById(it) }
      .map { it.promiseInspection() }
      .toList()
      .joinToSingleFuture()
      .thenApply { networks -> networks.filter { network ->
        network.containers?.containsKey(runtime.containerId) ?: false
      } }

    // The connection is read here, before the old deployment is removed, and reused inside the
    // callback.
    val tabConnection = runtime.connection

    // delete the existing deployment
    (runtime as? DockerDeployedContainerRuntime)?.removeDeployment()

    // create a new deployment
    return connectedNetworks.thenCombine(runtime.updateContainer(config)) { previouslyConnectedNetworks, newContainer ->

      // reconnect the networks
      val idToSelect: String = newContainer?.createdContainerId ?: runtime.applicationName
      // Each previously joined network is connected to the new container id, or to the application
      // name when updateContainer yields no created id.
      previouslyConnectedNetworks.forEach { connectedNetwork ->
        findNetworkById(connectedNetwork.id)?.connectContainer(idToSelect)
      }
      // The new node is selected by that id and TITLE inside the computeDeployments callback.
      tabConnection.computeDeployments {
        myNodeSelector.select(tabConnection, idToSelect, TITLE.get())
      }
    }.exceptionally {
      // A failure in inspection, update or reconnection is logged, and the returned future
      // completes normally.
      logger<DockerContainerDashboardTab>().error(it)
    }
  }
}
