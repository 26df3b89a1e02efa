/*
 * Deletes in two passes. If createResolver gives a resolver, it resolves the dependencies, and the
 * nodes of the DeleteQueueComputer queue, started from the roots plus the standalone nodes, are
 * deleted in queue order. Then each selected runtime is deleted. With no resolver, only the
 * runtimes are deleted.
 */
package com.intellij.docker.ui.deleteProvider

import com.intellij.docker.agent.delete.helper.DockerAbstractDependenciesResolver
import com.intellij.openapi.project.Project

/**
 * Deletes runtimes: first what depends on them, deepest first (their resolver's deletion order),
 * then the runtimes themselves.
 */
abstract class DockerAbstractDeleteProvider<R, RES : DockerAbstractDependenciesResolver<*, *, *>>(
  private val runtimes: List<R>,
  protected val project: Project?
) {
  protected abstract fun deleteRuntime(runtime: R)
  protected abstract fun deleteNode(node: DockerAbstractDependenciesResolver.Node<*>)
  protected abstract fun createResolver(): RES?

  fun deleteElements() {
    val resolver = createResolver()?.also { it.resolve() }
    if (resolver != null) {
      val roots = resolver.getRoots() + resolver.getStandaloneNodes()
      DockerAbstractDependenciesResolver.DeleteQueueComputer(resolver, roots).getQueue().forEach { deleteNode(it) }
    }
    runtimes.forEach { deleteRuntime(it) }
  }
}
