package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.InspectVolumeResponse
import com.github.dockerjava.api.model.Container
import com.github.dockerjava.api.model.Image
import com.github.dockerjava.api.model.Network
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.async.ResultCallback
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.Executor

/** A resource of the engine as the plug-in lists it. */
interface DockerAgentApplication {
  val uniqueName: String
  val presentableName: String?
}

class DockerAgentContainer(val container: Container) : DockerAgentApplication {
  val containerId: String get() = container.id
  val containerName: String? get() = container.names?.firstOrNull()
  val containerLabels: Map<String, String> get() = container.labels ?: emptyMap()
  override val uniqueName: String get() = containerId
  override val presentableName: String? get() = containerName?.removePrefix("/")
}

class DockerAgentImage(val image: Image) : DockerAgentApplication {
  val imageId: String get() = image.id
  override val uniqueName: String get() = imageId
  override val presentableName: String? get() = image.repoTags?.takeIf { it.isNotEmpty() }?.joinToString(", ")
}

class DockerAgentVolume(val volume: InspectVolumeResponse) : DockerAgentApplication {
  override val uniqueName: String get() = "volume:" + volume.name
  override val presentableName: String? get() = volume.name
}

class DockerAgentNetwork(val network: Network) : DockerAgentApplication {
  val id: String get() = network.id
  override val uniqueName: String get() = "network:$id"
  override val presentableName: String? get() = network.name
}

/** An image reference "repository[:tag]"; the tag is "latest" when left out. */
class DockerRepoTag(val repository: String, val tag: String) {
  fun matchesOneOfRepoTags(repoTags: Array<String>?): Boolean = repoTags?.any { it == "$repository:$tag" } ?: false

  companion object {
    @JvmStatic
    fun fromString(s: String): DockerRepoTag {
      val colon = s.lastIndexOf(':')
      return if (colon > s.lastIndexOf('/')) DockerRepoTag(s.substring(0, colon), s.substring(colon + 1)) else DockerRepoTag(s, "latest")
    }
  }
}

/** What agent tasks run with: the engine's client and the executor they run on, by default the host's pooled threads. */
open class DockerAgentContext(val dockerClient: DockerClient, val executor: Executor = AppExecutorUtil.getAppExecutorService()) {
  fun listImages(all: Boolean): List<DockerAgentImage> =
    dockerClient.listImagesCmd().withShowAll(all).exec().map { DockerAgentImage(it) }
}

class ApiTaskException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The input and output of a command run in a container. */
class DockerExecPipe(val execId: String, private val client: DockerClient) {
  val output = StringBuffer()

  /** Starts the command; its output is kept in [output]. */
  fun start() {
    client.execStartCmd(execId).withTty(true).exec(object : ResultCallback.Adapter<Frame>() {
      override fun onNext(frame: Frame) { output.append(String(frame.payload)) }
    })
  }
}
