/*
 * Builds a dependency forest over Docker images, volumes and containers from a list of inputs,
 * then works out an order in which to delete them. Subclasses turn each input into an agent object
 * in map and link nodes through addAndSetParent in buildGraph. resolve must run before roots,
 * leaves or the queue are asked for, because those are read from getNodes. DeleteQueueComputer
 * gathers nodes level by level from the roots, then reverses that order so deeper nodes come
 * before their parents, and appends standalone nodes.
 */
package com.intellij.docker.agent.delete.helper

import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.util.containers.BidirectionalMap

abstract class DockerAbstractDependenciesResolver<TO_RESOLVE, ROOT_AGENT : DockerAgentApplication, ROOT : DockerAbstractDependenciesResolver.Node<ROOT_AGENT>>(
  private val toResolveList: List<TO_RESOLVE>
) {
  protected abstract fun map(toResolve: TO_RESOLVE): ROOT_AGENT?

  protected abstract fun buildGraph(agent: ROOT_AGENT)

  abstract fun getNodes(): List<Node<*>>

  /**
   * Inputs that map to null are skipped and add no nodes; returning this lets a caller chain
   * getRoots or a queue computation.
   */
  fun resolve(): DockerAbstractDependenciesResolver<TO_RESOLVE, ROOT_AGENT, ROOT> {
    for (resource in toResolveList) {
      val agent = map(resource)
      if (agent != null) {
        buildGraph(agent)
      }
    }
    return this
  }

  fun getRoots(): List<ROOT> {
    // The cast is unchecked, so every root node must be of type ROOT.
    return getNodes().filter { it.isRoot() }.map { it as ROOT }
  }

  fun getLeaves(): List<Node<*>> {
    return getNodes().filter { it.isLeaf() }
  }

  fun getStandaloneNodes(): List<Node<*>> {
    return getNodes().filter { it.isStandalone() }
  }

  sealed class Node<T : DockerAgentApplication>(val value: T) {
    /**
     * A null presentableName makes node construction throw.
     */
    val name: String = value.presentableName!!
    val children = mutableSetOf<Node<*>>()
    internal var parent: Node<*>? = null

    abstract val id: String

    /**
     * A node keeps one parent, so a second call overwrites it while the node stays in the first
     * parent's children.
     */
    fun addAndSetParent(node: Node<*>) {
      children.add(node)
      node.parent = this
    }

    /**
     * A node with both a parent and children counts as none of root, leaf or standalone.
     */
    fun isRoot(): Boolean {
      return children.isNotEmpty() && parent == null
    }

    fun isLeaf(): Boolean {
      return children.isEmpty() && parent != null
    }

    fun isStandalone(): Boolean {
      return children.isEmpty() && parent == null
    }

    class Image(value: DockerAgentImage) : Node<DockerAgentImage>(value) {
      override val id: String = value.imageId
      internal var isIntermediate = false
    }

    class Volume(value: DockerAgentVolume) : Node<DockerAgentVolume>(value) {
      override val id: String = value.volume.name
    }

    class Container(value: DockerAgentContainer) : Node<DockerAgentContainer>(value) {
      override val id: String = value.containerId
      val composeProject = value.containerLabels["com.docker.compose.project"]

      fun isRunning(): Boolean {
        // Status text is the only input, so any status not starting with "Up" counts as not
        // running.
        return value.container.status.startsWith("Up")
      }
    }
  }

  class DeleteQueueComputer<RESOLVER : DockerAbstractDependenciesResolver<*, *, *>>(
    private val resolver: RESOLVER,
    private val exclude: List<Node<*>> = listOf(),
  ) {
    /**
     * Insertion order is kept, and a node reached twice keeps its first position.
     */
    private val myQueue = linkedSetOf<Node<*>>()

    init {
      computeQueueRec(resolver.getRoots())
    }

    fun getQueue(): List<Node<*>> {
      // Example: root A with child B, and B with child C, gives A, B, C, which is reversed to C,
      // B, A before standalone nodes are appended.
      return (myQueue.reversed() + resolver.getStandaloneNodes())
        .filter { !exclude.contains(it) }
    }

    /**
     * Each call adds one depth level, then recurses on all children of that level.
     */
    private fun computeQueueRec(nodes: Collection<Node<*>>) {
      if (nodes.isNotEmpty()) {
        myQueue.addAll(nodes)
        computeQueueRec(nodes.flatMap { it.children })
      }
    }
  }

  companion object {
    fun <K, V> Map<K, V>.toBiMap(): BidirectionalMap<K, V> {
      return BidirectionalMap<K, V>().apply { putAll(this@toBiMap) }
    }
  }
}
