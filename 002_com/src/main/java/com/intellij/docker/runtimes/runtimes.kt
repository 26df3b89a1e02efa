/*
 * Models the Docker nodes of one connection as runtimes that share a DockerRuntimeContext. Its
 * agent makes the engine calls, its cache keeps one runtime per id, and its executors run tasks.
 * Containers, images, volumes and networks each get a runtime keyed by an id built from the
 * engine's id or name. Engine work goes through makeAgentPromise, so callers get a
 * CompletableFuture. Parent links are kept on both sides: setParent moves a runtime from the old
 * parent's children to the new one's.
 */
package com.intellij.docker.runtimes

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.model.Network
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.DockerExecPipe
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.agent.settings.DockerAgentContainerConfig
import com.intellij.docker.view.details.DockerContainerDetailsProvider
import com.intellij.docker.view.details.DockerImagesGroupDetailsProvider
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerNetworkDashboardTab
import com.intellij.docker.view.details.DockerVolumeDashboardTab
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiFile
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.runtime.ServerConnection
import com.intellij.remoteServer.runtime.ServerTaskExecutor
import com.intellij.remoteServer.util.AgentTaskExecutor
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A runtime that others hang from. */
interface DockerParentRuntime {
  /**
   * Changed by the children's setParent calls, not by the parent itself.
   */
  val children: MutableList<DockerRuntimeBase>
}

/** What the runtimes of one connection share: the agent, the runtimes by id and the executors. */
class DockerRuntimeContext(val agent: DockerAgentImpl) {
  /**
   * One cache per connection context, so ids need only be unique within one connection.
   */
  val runtimesCache: DockerRuntimesCache = DockerRuntimesCache()
  val serverExecutor: ServerTaskExecutor = ServerTaskExecutor()
  val agentExecutor: AgentTaskExecutor = AgentTaskExecutor()
}

/** The runtimes by id: containers and images by their ids, volumes and networks as "volume:<name>" and "network:<id>". */
class DockerRuntimesCache {
  /**
   * A concurrent map, so runtimes may be looked up and added from several threads.
   */
  private val runtimes = ConcurrentHashMap<String, DockerRuntimeBase>()

  fun tryGetRuntimeById(id: String): DockerRuntimeBase? = runtimes[id]

  /**
   * computeIfAbsent runs create at most once per missing id, so two callers racing on one id get
   * the same runtime. create must not add to this cache itself, because ConcurrentHashMap forbids
   * updating the map from inside the mapping function. The cast is unchecked, so asking for an id
   * stored under another runtime type fails with a ClassCastException where the result is used.
   */
  fun <T : DockerRuntimeBase> getOrPut(id: String, create: () -> T): T {
    @Suppress("UNCHECKED_CAST")
    return runtimes.computeIfAbsent(id) { create() } as T
  }
}

interface DockerRuntimeDetailsProvider {
  val tabsHelpId: String?
  fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>>
}

/** A runtime that was started from a deploying one (a run configuration's deployment). */
interface DockerWasDeployingRuntime {
  val deployingRuntime: DockerDeploymentRuntimeBase?
}

/** Common part of the Docker runtimes: the parent link and no detail tabs by default. */
abstract class DockerRuntime(applicationName: String, context: DockerRuntimeContext) :
  DockerDeploymentRuntimeBase(applicationName, context), DockerRuntimeBase {
  /**
   * Written only by setParent, which keeps it in step with the parent's children list.
   */
  private var myParent: DockerParentRuntime? = null
  val parent: DockerParentRuntime? get() = myParent
  val agent: DockerAgentImpl get() = context.agent

  /**
   * Removes this runtime from the old parent's children before adding it to the new one's; null
   * detaches it. Setting the same parent again removes and re-adds it, moving it to the end of the
   * list.
   */
  override fun setParent(parent: DockerParentRuntime?) {
    myParent?.children?.remove(this)
    myParent = parent
    parent?.children?.add(this)
  }

  /**
   * Built on first use; subtypes with tabs override it.
   */
  override val detailsProvider: DockerRuntimeDetailsProvider by lazy { DockerRuntimeDetailsProvider { emptyList() } }
}

/** A container. */
abstract class DockerApplicationRuntime(open val agentContainer: DockerAgentContainer?, containerId: String, context: DockerRuntimeContext) :
  DockerRuntime(containerId, context) {
  /**
   * The container id is the application name passed to the base, so the two are always the same
   * string.
   */
  val containerId: String get() = applicationName
  val containerName: String? get() = agentContainer?.containerName
  /**
   * Empty when no agent container is known.
   */
  val imageId: String get() = agentContainer?.container?.imageId ?: ""

  override val detailsProvider: DockerRuntimeDetailsProvider by lazy { DockerContainerDetailsProvider(this) }

  /**
   * Serializes the full inspection with a fresh Jackson ObjectMapper.
   */
  fun inspectJson(): CompletableFuture<String> = makeAgentPromise(Computable { ObjectMapper().writeValueAsString(agent.inspectContainer(containerId)) })

  /**
   * Sections that the engine omits from the inspection stay null in the result.
   */
  fun promiseInspect(): CompletableFuture<DockerAgentContainerConfig> = makeAgentPromise(Computable { agent.inspectContainerConfig(containerId) })

  /** Runs [command] (a shell-style command line) in the container; the pipe is started. */
  fun exec(command: String): CompletableFuture<DockerExecPipe> =
    makeAgentPromise(Computable { agent.exec(containerId, ParametersListUtil.parse(command)).also { it.start() } })

  /** Recreates the container with [config]. */
  fun updateContainer(config: DockerAgentContainerConfig): CompletableFuture<DockerCreatedContainer?> =
    makeAgentPromise(Computable { DockerCreatedContainer(agent.recreateContainer(containerId, config)) })
}

/**
 * Holds the id that recreateContainer returns, which differs from the replaced container's id.
 */
class DockerCreatedContainer(val createdContainerId: String)

open class DockerContainerRuntime(agentContainer: DockerAgentContainer, context: DockerRuntimeContext) :
  DockerApplicationRuntime(agentContainer, agentContainer.containerId, context) {
  /**
   * Narrows the type to non-null by returning the container given at construction.
   */
  override val agentContainer: DockerAgentContainer get() = agentApplication
  val agentApplication: DockerAgentContainer = agentContainer

  fun deleteContainer() {
    // Force removal also removes a running container.
    agent.dockerClient.removeContainerCmd(containerId).withForce(true).exec()
  }
}

/** A container of a run configuration's deployment. */
class DockerDeployedContainerRuntime(agentContainer: DockerAgentContainer, context: DockerRuntimeContext,
                                     override val deployingRuntime: DockerDeployingDeploymentRuntime? = null) :
  DockerContainerRuntime(agentContainer, context), DockerWasDeployingRuntime {
  /** Drops this deployment from the server's list; the container itself stays. */
  fun removeDeployment() {
    // Matches by identity, so only deployments whose runtime is this very object are dropped; with
    // no deployment model or connection, nothing happens.
    deploymentModel?.connection?.deployments?.removeIf { it.runtime === this }
  }
}

/** A run configuration's deployment while it deploys. */
class DockerDeployingDeploymentRuntime(applicationName: String, context: DockerRuntimeContext, val isAttachToContainerNeeded: Boolean) :
  DockerRuntime(applicationName, context)

/**
 * Keyed by the image id, which is also its application name.
 */
class DockerImageRuntime(val agentImage: DockerAgentImage, context: DockerRuntimeContext) : DockerRuntime(agentImage.imageId, context) {
  val imageId: String get() = agentImage.imageId
  val presentableName: String? get() = agentImage.presentableName
  /**
   * Null when there is no deployment model or no connection.
   */
  val server: RemoteServer<*>? get() = deploymentModel?.connection?.server
}

/**
 * The "volume:" prefix keeps volume names apart from container and image ids in the shared cache.
 */
class DockerVolumeRuntime(val agentVolume: DockerAgentVolume, context: DockerRuntimeContext) :
  DockerRuntime("volume:" + agentVolume.volume.name, context) {
  val volumeId: String get() = agentVolume.volume.name

  override val detailsProvider: DockerRuntimeDetailsProvider by lazy { DockerRuntimeDetailsProvider { listOf(DockerVolumeDashboardTab(it, this)) } }

  fun deleteVolume() {
    // The engine refuses to remove a volume that a container still uses, and the call then throws.
    agent.dockerClient.removeVolumeCmd(volumeId).exec()
  }
}

interface DockerNetworkRuntime : DockerRuntimeBase {
  val connection: ServerConnection<*>
  val context: DockerRuntimeContext
  val id: String
  fun promiseInspection(): CompletableFuture<Network>
  fun connectContainer(containerId: String): CompletableFuture<Unit>
}

/** A network; its inspection is kept until [forgetInspection]. */
class DockerNetworkRuntimeImpl(val agentNetwork: DockerAgentNetwork, context: DockerRuntimeContext) :
  DockerRuntime("network:" + agentNetwork.id, context), DockerNetworkRuntime {
  /**
   * Volatile, so a future stored by one thread is seen by the others.
   */
  @Volatile
  private var myInspection: CompletableFuture<Network>? = null
  override val id: String get() = agentNetwork.id
  override val detailsProvider: DockerRuntimeDetailsProvider by lazy { DockerRuntimeDetailsProvider { listOf(DockerNetworkDashboardTab(it, this)) } }

  /**
   * The first call starts the inspection and stores its future. Later calls reuse it, whether it
   * succeeded or failed, until forgetInspection clears it.
   */
  override fun promiseInspection(): CompletableFuture<Network> =
    myInspection ?: makeAgentPromise(Computable { agent.dockerClient.inspectNetworkCmd().withNetworkId(id).exec() }).also { myInspection = it }

  fun forgetInspection() {
    myInspection = null
  }

  /**
   * The cached inspection is dropped after connecting, so the next promiseInspection fetches the
   * network again; if the connect call throws, the cache is kept.
   */
  override fun connectContainer(containerId: String): CompletableFuture<Unit> =
    makeAgentPromise(Computable { agent.dockerClient.connectToNetworkCmd().withNetworkId(id).withContainerId(containerId).exec(); forgetInspection() })
}

/** The group nodes of a server. */
sealed class DockerGroupRuntime(private val name: String) {
  fun displayName(): String = name

  object ImagesGroup : DockerGroupRuntime("Images") {
    val detailsProvider: DockerRuntimeDetailsProvider by lazy { DockerImagesGroupDetailsProvider(this) }
  }

  object ContainersGroup : DockerGroupRuntime("Containers")
}

/** Where a compose service is defined. */
interface ComposeLookup

class ComposeFileLookup(val psiFile: PsiFile) : ComposeLookup

class ComposeServiceLookup(val file: File, val runtimesCache: DockerRuntimesCache) : ComposeLookup

/** A compose project: its services hang from it. */
class ComposeApplicationRuntime(val composeProjectName: String, context: DockerRuntimeContext) :
  DockerRuntime("compose:$composeProjectName", context), DockerParentRuntime {
  /**
   * Copy-on-write, so findService and other readers can iterate while services are attached or
   * detached through setParent.
   */
  override val children: MutableList<DockerRuntimeBase> = CopyOnWriteArrayList()

  /**
   * Returns the first service child with that name, or null if none matches.
   */
  fun findService(name: String): ComposeServiceRuntime? = children.filterIsInstance<ComposeServiceRuntime>().firstOrNull { it.serviceName == name }
}

/**
 * version is null for a service known only from its compose file.
 */
open class ComposeServiceRuntime(context: DockerRuntimeContext, val serviceName: String, val version: String?, applicationName: String,
                                 val lookup: ComposeLookup) : DockerRuntime(applicationName, context) {
  /** A service that has no containers yet, known from its compose file. */
  class WithoutContainers(context: DockerRuntimeContext, serviceName: String, applicationName: String, val composeFile: File, lookup: ComposeLookup) :
    ComposeServiceRuntime(context, serviceName, null, applicationName, lookup)
}
