/*
 * Deletes Docker volume runtimes, and uses a volume dependencies resolver to find the containers
 * and volumes that depend on them. Those dependents are looked up in the runtime cache of the
 * first runtime's context and deleted as well.
 */
package com.intellij.docker.ui.deleteProvider

import com.intellij.docker.agent.delete.helper.DockerAbstractDependenciesResolver
import com.intellij.docker.agent.delete.helper.DockerVolumeDependenciesResolver
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.openapi.project.Project

class DockerDeleteVolumesProvider(
  private val runtimes: List<DockerVolumeRuntime>,
  project: Project? = null
) : DockerAbstractDeleteProvider<DockerVolumeRuntime, DockerVolumeDependenciesResolver>(runtimes, project) {

  private val context: DockerRuntimeContext?

  init {
    // An empty list gives a null context. Then no resolver is created and deleteNode does nothing.
    this.context = runtimes.firstOrNull()?.context
  }

  override fun deleteRuntime(runtime: DockerVolumeRuntime) {
    runtime.deleteVolume()
  }

  override fun deleteNode(node: DockerAbstractDependenciesResolver.Node<*>) {
    // Image nodes are left alone. A node whose id is missing from the cache, or that maps to
    // another runtime type, is skipped by the safe cast.
    when (node) {
      is DockerAbstractDependenciesResolver.Node.Image -> {}
      is DockerAbstractDependenciesResolver.Node.Container -> {
        context?.runtimesCache?.tryGetRuntimeById(node.id)?.let { it as? DockerContainerRuntime }?.deleteContainer()
      }
      is DockerAbstractDependenciesResolver.Node.Volume -> {
        // volume runtimes are cached under a "volume:"-prefixed id
        context?.runtimesCache?.tryGetRuntimeById("volume:" + node.id)?.let { it as? DockerVolumeRuntime }?.deleteVolume()
      }
      else -> {}
    }
  }

  override fun createResolver(): DockerVolumeDependenciesResolver? {
    val ctx = context ?: return null
    return DockerVolumeDependenciesResolver(runtimes.map { it.volumeId }, ctx.agent)
  }
}
