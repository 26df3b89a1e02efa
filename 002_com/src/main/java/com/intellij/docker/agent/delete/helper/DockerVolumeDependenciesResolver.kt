/*
 * Looks up each requested volume by name among the agent's volumes. For each volume found, it
 * links every container whose mounts name that volume to the volume's node. A container that
 * mounts several requested volumes is found again in the shared list and reused, so each container
 * has one node.
 */
package com.intellij.docker.agent.delete.helper

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume

/** Volumes to delete, each with the containers that mount it hanging from it. */
class DockerVolumeDependenciesResolver(volumeIds: List<String>, private val agent: DockerAgent) :
  DockerAbstractDependenciesResolver<String, DockerAgentVolume, DockerAbstractDependenciesResolver.Node.Volume>(volumeIds) {
  private val nodes = mutableListOf<Node<*>>()

  override fun map(toResolve: String): DockerAgentVolume? = agent.volumes.firstOrNull { it.volume.name == toResolve }

  override fun buildGraph(agent: DockerAgentVolume) {
    val volumeNode = Node.Volume(agent)
    nodes += volumeNode
    // The parameter agent is the volume being built; this.agent is the DockerAgent whose
    // containers are scanned.
    for (container in this.agent.containers) {
      // A container with null mounts counts as mounting nothing.
      if (container.container.mounts.orEmpty().any { it.name == agent.volume.name }) {
        val containerNode = nodes.firstOrNull { it is Node.Container && it.id == container.containerId } ?: Node.Container(container).also { nodes += it }
        volumeNode.addAndSetParent(containerNode)
      }
    }
  }

  override fun getNodes(): List<Node<*>> = nodes
}
