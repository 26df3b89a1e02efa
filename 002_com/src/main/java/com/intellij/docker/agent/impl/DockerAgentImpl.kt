/*
 * Base of the Docker agent, plus top-level fetch tasks that Java callers see on the class
 * DockerAgentTasks. connect must run first: it stores the client in the context that every later
 * call reads, sets the error handler and then runs the onConnected hook. Container settings are
 * read back from an inspection into the plugin's settings types. recreateContainer turns such
 * settings into a new container, setting the old one aside and restoring it if creation or start
 * fails. ApiTaskBase reports a failed task to its handler and yields null.
 */
@file:JvmName("DockerAgentTasks")

package com.intellij.docker.agent.impl

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.Event
import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.InternetProtocol
import com.github.dockerjava.api.model.PortBinding
import com.github.dockerjava.api.model.Ports
import com.github.dockerjava.api.model.Volume
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.DockerExecPipe
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.settings.DockerAgentContainerConfig
import com.intellij.docker.agent.settings.DockerAgentContainerConfigImpl
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler

/** Base of the agent: holds the engine's client, runs its calls and reports their errors. */
abstract class DockerAgentImpl : DockerAgent {
  /**
   * Set only by connect; reading the client or launching a task before connect throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var myContext: DockerAgentContext
  /**
   * Until connect replaces it, errors are only logged as warnings.
   */
  protected var myErrorHandler: CloudAgentErrorHandler = CloudAgentErrorHandler { LOG.warn(it) }

  override fun getDockerClient(): DockerClient = myContext.dockerClient

  /** Connects to the engine through [client]; errors of later calls go to [errorHandler]. */
  fun connect(client: DockerClient, errorHandler: CloudAgentErrorHandler) {
    myContext = DockerAgentContext(client)
    myErrorHandler = errorHandler
    // Runs after both fields are set, so an override can already use the client and the handler.
    onConnected()
  }

  protected open fun onConnected() {}

  /** Calls [listener] with every event of the engine from now on. */
  protected fun attachEventListener(listener: (DockerEvent) -> Unit) {
    // onNext is called for each event the stream delivers, wrapped in a DockerEvent before it
    // reaches listener.
    dockerClient.eventsCmd().exec(object : ResultCallback.Adapter<Event>() {
      override fun onNext(event: Event) = listener(DockerEvent(event))
    })
  }

  /** Runs [contextTask]; a failure goes to [onError] and gives null. */
  protected fun <T> launchApiTask(onError: CloudAgentErrorHandler, contextTask: DockerAgentContext.() -> T): T? =
    onError.launchApiTask { myContext.contextTask() }

  fun inspectContainer(containerId: String): InspectContainerResponse = dockerClient.inspectContainerCmd(containerId).exec()

  /** The env, port and volume settings the container was created with. */
  fun inspectContainerConfig(containerId: String): DockerAgentContainerConfig = containerConfig(inspectContainer(containerId))

  private fun containerConfig(inspection: InspectContainerResponse): DockerAgentContainerConfig {
    // Each entry is split at its first '=': "A=b=c" gives name A and value "b=c", and an entry
    // with no '=' gives the whole entry as the name with an empty value.
    val env = inspection.config?.env?.map { DockerEnvVarImpl(it.substringBefore('='), it.substringAfter('=', "")) as DockerEnvVar }
    // Published ports only: an exposed port with no host binding has nothing to show.
    val ports = inspection.hostConfig?.portBindings?.bindings?.flatMap { (exposed, bindings) ->
      bindings.orEmpty().map { DockerPortBindingImpl(it.hostIp?.ifEmpty { null }, it.hostPortSpec?.toIntOrNull(), exposed.port, exposed.protocol.toString()) as DockerPortBinding }
    }
    // A mount's name is preferred over its source; a missing source or destination becomes an
    // empty string.
    val volumes = inspection.mounts?.map { DockerVolumeBindingImpl(it.name ?: it.source ?: "", it.destination?.path ?: "") as DockerVolumeBinding }
    // A section absent from the inspection stays null rather than empty, which recreateContainer
    // reads as unset.
    return DockerAgentContainerConfigImpl(env?.toTypedArray(), ports?.toTypedArray(), volumes?.toTypedArray())
  }

  /** Starts [command] in the container with a terminal attached. */
  fun exec(containerId: String, command: List<String>): DockerExecPipe {
    val execId = dockerClient.execCreateCmd(containerId).withCmd(*command.toTypedArray())
      .withAttachStdin(true).withAttachStdout(true).withAttachStderr(true).withTty(true).exec().id
    return DockerExecPipe(execId, dockerClient)
  }

  /**
   * Replaces the container by one of the same name and image created with [config]; the ports and
   * volumes that [config] leaves unset are the old container's. Gives the new id.
   */
  fun recreateContainer(containerId: String, config: DockerAgentContainerConfig): String {
    val old = inspectContainer(containerId)
    val oldConfig = containerConfig(old)
    // Only null means unset and falls back to the old container's ports; an empty array in config
    // is set and gives no ports.
    val ports = (config.portBindings ?: oldConfig.portBindings).orEmpty()
      .map { PortBinding(Ports.Binding(it.hostIp, it.hostPort?.toString()), ExposedPort(it.containerPort, InternetProtocol.parse(it.protocol))) }
    // Volumes use the same fallback; each binding becomes a Bind of the host path onto the
    // container path.
    val binds = (config.volumeBindings ?: oldConfig.volumeBindings).orEmpty().map { Bind(it.hostPath, Volume(it.containerPath)) }
    // The inspected name has a leading slash ("/web" gives "web"), which is stripped so the new
    // container gets the plain name.
    val name = old.name.removePrefix("/")
    val wasRunning = old.state?.running == true
    // The old container is renamed first to free its name for the new one; e.g. "web" with id
    // abcdef123456789 becomes "web-abcdef123456".
    dockerClient.renameContainerCmd(containerId).withName("$name-${containerId.take(12)}").exec()
    val created = try {
      // The stop is inside the try and after the rename, so a failed stop also puts the old name
      // back.
      if (wasRunning) dockerClient.stopContainerCmd(containerId).exec()
      // Image and labels come from the old container. Env vars have no fallback: null envVars
      // creates the container with no env at all.
      dockerClient.createContainerCmd(old.config.image ?: old.imageId).withName(name)
        .withLabels(old.config.labels ?: emptyMap())
        .withEnv(config.envVars?.map { "${it.name}=${it.value}" } ?: emptyList())
        .withHostConfig(HostConfig.newHostConfig().withPortBindings(*ports.toTypedArray()).withBinds(binds)).exec().id
    }
    catch (e: Exception) {
      // Undoes the rename and restarts the old container if it was running, then rethrows.
      restoreContainer(containerId, name, wasRunning)
      throw e
    }
    try {
      dockerClient.startContainerCmd(created).exec()
    }
    catch (e: Exception) {
      // The new container is force-removed before the old one is restored, so its name is free
      // again for the rename back.
      dockerClient.removeContainerCmd(created).withForce(true).exec()
      restoreContainer(containerId, name, wasRunning)
      throw e
    }
    // The old container is removed only once the new one has started.
    dockerClient.removeContainerCmd(containerId).withForce(true).exec()
    return created
  }

  private fun restoreContainer(containerId: String, name: String, wasRunning: Boolean) {
    dockerClient.renameContainerCmd(containerId).withName(name).exec()
    if (wasRunning) dockerClient.startContainerCmd(containerId).exec()
  }

  companion object {
    val LOG: Logger = Logger.getInstance(DockerAgentImpl::class.java)
  }
}

/**
 * withShowAll(true) includes stopped containers, not only running ones.
 */
fun DockerAgentContext.fetchContainersTask(agent: DockerAgentImpl): List<DockerAgentContainer> =
  dockerClient.listContainersCmd().withShowAll(true).exec().map { DockerAgentContainer(it) }

/**
 * A null volume list from the engine gives an empty list.
 */
fun DockerAgentContext.fetchVolumesTask(agent: DockerAgentImpl): List<DockerAgentVolume> =
  dockerClient.listVolumesCmd().exec().volumes.orEmpty().map { DockerAgentVolume(it) }

fun DockerAgentContext.fetchNetworksTask(agent: DockerAgentImpl): List<DockerAgentNetwork> =
  dockerClient.listNetworksCmd().exec().map { DockerAgentNetwork(it) }

/** Base of the tasks of the old agent. */
open class ApiTask {
  companion object {
    @JvmField
    val LOG: Logger = Logger.getInstance(ApiTask::class.java)
  }
}

/** A task whose failure is reported to [errorHandler]; it then gives null. */
abstract class ApiTaskBase<T>(private val errorHandler: CloudAgentErrorHandler) {
  abstract fun doPerform(): T

  /**
   * Any exception is logged at debug level, and its message, or its text when the message is null,
   * goes to errorHandler. null is then returned through an unchecked cast, so callers must treat
   * the result as possibly null.
   */
  fun perform(): T =
    try {
      doPerform()
    }
    catch (e: Exception) {
      ApiTask.LOG.debug(e.toString())
      errorHandler.onError(e.message ?: e.toString())
      @Suppress("UNCHECKED_CAST")
      null as T
    }
}
