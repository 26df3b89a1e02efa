/*
 * Keeps lazily filled, clearable caches of Docker networks, containers, volumes and images, each
 * loaded on first read by an API task that falls back to an empty list when the task returns null.
 * The getters and the image lookups read only these caches. After connection, a Docker event
 * listener drops the caches that match the event type, so the next read fetches fresh data.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.Image
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.events.DockerEvent.EventType
import com.intellij.docker.agent.util.imagesLs
import com.intellij.docker.agent.util.SynchronizedClearableLazy
import com.intellij.docker.agent.util.trimShaPrefix
import java.util.function.Predicate

class DockerAgentImplKt : DockerAgentImpl() {
  /**
   * The two image caches are built from separate imagesLs calls, one per value of the all flag, so
   * each is fetched and dropped on its own.
   */
  private val myAllImages = SynchronizedClearableLazy { collectImages(all = true) }
  private val myImages = SynchronizedClearableLazy { collectImages(all = false) }

  private val myContainers = SynchronizedClearableLazy {
    launchApiTask(
      onError = myErrorHandler,
      contextTask = { fetchContainersTask(agent = this@DockerAgentImplKt) }
    ) ?: emptyList()
  }

  private val myVolumes = SynchronizedClearableLazy {
    launchApiTask(
      onError = myErrorHandler,
      contextTask = { fetchVolumesTask(agent = this@DockerAgentImplKt) }
    ) ?: emptyList()
  }

  private val myNetworks = SynchronizedClearableLazy {
    launchApiTask(
      onError = myErrorHandler,
      contextTask = { fetchNetworksTask(agent = this@DockerAgentImplKt) }
    ) ?: emptyList()
  }

  /**
   * Each read may fetch its list. The result holds networks, then containers, volumes and images,
   * and it uses the cache built without the all flag.
   */
  override fun getApplications(): Array<DockerAgentApplication> =
    (myNetworks.value + myContainers.value + myVolumes.value + myImages.value).toTypedArray<DockerAgentApplication>()

  override fun getContainers(): Array<DockerAgentContainer> = myContainers.value.toTypedArray<DockerAgentContainer>()

  override fun getNetworks(): Array<DockerAgentNetwork> = myNetworks.value.toTypedArray<DockerAgentNetwork>()

  override fun getVolumes(): Array<DockerAgentVolume> = myVolumes.value.toTypedArray<DockerAgentVolume>()

  /**
   * Each image's labels map is turned into "key=value" strings, so label "env=prod" matches an
   * image with key env and value prod. Images with no labels never match.
   */
  override fun getImages(label: String?, all: Boolean): Array<DockerAgentImage> = when (label) {
    null -> (if (all) myAllImages else myImages).value.toTypedArray()
    // labels are matched in "key=value" form
    else -> (if (all) myAllImages else myImages).value.filter { agentImage ->
      val labels = agentImage.image.labels?.entries
                     ?.map { entry -> "${entry.key}=${entry.value}" }?.toSet()
                   ?: emptySet()
      labels.contains(label)
    }.toTypedArray()
  }

  override fun findImageByIdOrTag(idPrefixOrTag: String): Image? {
    val idStarsWith: Predicate<Image> = Predicate<Image> {
      it.idStartsWith(idPrefixOrTag)
    }

    // For example, "sha256:ab" is matched only by id prefix, while "ubuntu" is matched by id
    // prefix or by one of the image's repo tags.
    val filter: Predicate<Image> = when {
      idPrefixOrTag.startsWith("sha256:") -> {
        idStarsWith
      }
      else -> {
        val other: DockerRepoTag = DockerRepoTag.fromString(idPrefixOrTag)
        idStarsWith.or { img: Image -> other.matchesOneOfRepoTags(img.repoTags) }
      }
    }

    // Only the all-images cache is searched. The first match in list order wins, or null if none
    // matches.
    return myAllImages.value.map { it -> it.image }.firstOrNull { filter.test(it) }
  }

  override fun onConnected() {
    attachEventListener { event ->
      when (event.type) {
        EventType.CONTAINER -> {
          // Container events also drop both image caches, so image lists are refetched on their
          // next read.
          myContainers.drop()
          myImages.drop()
          myAllImages.drop()
        }
        EventType.IMAGE -> {
          myImages.drop()
          myAllImages.drop()
        }
        EventType.VOLUME -> myVolumes.drop()
        EventType.NETWORK -> myNetworks.drop()
        else -> {}
      }
    }
  }

  private fun collectImages(all: Boolean = false): List<DockerAgentImage> =
    launchApiTask(onError = myErrorHandler) { imagesLs(all).join() } ?: emptyList()

  companion object {
    // Both id and argument pass through trimShaPrefix before the prefix test. A null id gives
    // false.
    private fun Image.idStartsWith(idPrefixOrTag: String): Boolean = this.id?.trimShaPrefix()?.startsWith(idPrefixOrTag.trimShaPrefix()) ?: false
  }
}
