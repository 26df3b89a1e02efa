package com.intellij.python.endpoints

import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlPath
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.atomic.AtomicInteger

/**
 * A top-level class for resolving web applications and declared HTTP methods starting from a PSI element.
 */
data class ProjectWebStructure(val moduleWebStructures: Collection<ModuleWebStructure>) {

  private val pathElements: Set<PathElement> by lazy {
    buildSet {
      moduleWebStructures.forEach {
        it.providerRouters.values.forEach {
          it.forEach { router ->
            add(router)
            addAll(router.routingTable)
            addAll(router.endpointHandlers)
          }
        }
      }
    }
  }

  private val psiElementIndex: Map<PsiElement, Set<PathElement>> by lazy {
    pathElements.mapNotNull { pathElement ->
      pathElement.pointer?.element?.let { it to pathElement }
    }.groupBy(Pair<PsiElement, PathElement>::first, Pair<PsiElement, PathElement>::second).mapValues {
      // Keys stay even when no element has gutter actions, so a key can map to an empty set, and
      // hasPathElements can be true for such files.
      it.value.filter(PathElement::hasGutterActions).toSet()
    }
  }

  private val psiFileIndex: Map<PsiFile, Collection<PsiElement>> by lazy {
    psiElementIndex.keys.groupBy(PsiElement::containingFile)
  }

  /**
   * Maps each element to its parents: a route to its router, a next router to its route, a handler
   * to its router.
   */
  private val reverseIndex: Map<PathElement, Set<PathElement>> by lazy {
    mutableMapOf<PathElement, MutableSet<PathElement>>().run {
      // the default value is stored in the backing map, so sets obtained via getValue are kept
      val index = withDefault { getOrPut(it, ::mutableSetOf) }
      moduleWebStructures.forEach {
        it.providerRouters.values.forEach {
          it.forEach { router ->
            router.routingTable.forEach { route ->
              index.getValue(route).add(router)
              index.getValue(route.nextRouter).add(route)
            }
            router.endpointHandlers.forEach { handler ->
              index.getValue(handler).add(router)
            }
          }
        }
      }
      index
    }
  }

  private val rootWebApplicationIndex: Map<PathElement, ModuleWebApplication> by lazy {
    moduleWebStructures.flatMap { mws -> mws.webApplications.map { ModuleWebApplication(mws.module, it) } }
      .associateBy { it.webApplication.rootRouter }
  }

  /**
   * @return this structure's [ModuleWebStructure] for the given [module],
   * or `null` if it does not exist in this [ProjectWebStructure].
   */
  fun getPyModuleWebStructure(module: Module): ModuleWebStructure? {
    return moduleWebStructures.firstOrNull { it.module == module }
  }

  private fun resolvePathElements(psiElement: PsiElement): Set<PathElement> = psiElementIndex[psiElement] ?: emptySet()

  internal fun hasPathElements(psiFile: PsiFile): Boolean = psiFile in psiFileIndex

  /**
   * For the [pathElement] located at the end of a chain of routers,
   * looks for the [ModuleWebApplication] instances, from which this chain is reachable.
   */
  private fun resolveModuleWebApplications(pathElement: PathElement): Map<ModuleWebApplication, List<Pair<UrlPath, PathElement?>>> {
    val roots = mutableMapOf<ModuleWebApplication, MutableList<Pair<UrlPath, PathElement?>>>()
    fillRoots(roots, ArrayDeque(listOf(pathElement)), AtomicInteger(MAX_DPS_ITERATIONS))
    return roots
  }

  /**
   * Collects the HTTP methods declared by the endpoint handlers reachable from [pathElement].
   * If none are declared, all HTTP methods are returned.
   */
  private fun findHttpMethods(pathElement: PathElement): Collection<String> {
    val set = LinkedHashSet<String>()
    fillDeclaredHttpMethods(set, pathElement, LinkedHashSet(), AtomicInteger(MAX_DPS_ITERATIONS))
    // Filtering the constant list keeps its order and drops methods not listed in
    // UrlConstants.HTTP_METHODS.
    return if (set.size > 0) UrlConstants.HTTP_METHODS.filter(set::contains) else UrlConstants.HTTP_METHODS
  }

  /**
   * Resolves [ModuleWebApplication] and HTTP methods for every indexed PSI element in this [psiFile].
   */
  fun resolveWebApplicationContexts(psiFile: PsiFile): Map<PsiElement, Map<ModuleWebApplication?, UrlPathsMethods>> {
    val elements = psiFileIndex[psiFile] ?: return emptyMap()
    return elements.associateWith(::resolveWebApplicationContexts)
  }

  /**
   * Resolves [ModuleWebApplication] and HTTP methods for this [psiElement].
   */
  fun resolveWebApplicationContexts(psiElement: PsiElement): Map<ModuleWebApplication?, UrlPathsMethods> {
    val pathElements = resolvePathElements(psiElement).ifEmpty { return emptyMap() }

    val map = mutableMapOf<ModuleWebApplication?, MutableSet<Pair<UrlPath, PathElement?>>>()
    pathElements.forEach {
      resolveModuleWebApplications(it).forEach { (wa, up) ->
        map.getOrPut(wa, ::mutableSetOf).addAll(up)
      }
    }
    // Skips method resolution when no web application is reachable.
    if (map.isEmpty()) return emptyMap()

    // All methods are unioned across path elements and given to every web application.
    val httpMethodsSet = pathElements.fold(LinkedHashSet<String>()) { set, pathElement ->
      set.apply { addAll(findHttpMethods(pathElement)) }
    }

    return map.mapValues { (_, urlPaths) ->
      UrlPathsMethods(urlPaths, httpMethodsSet)
    }
  }

  // Depth-first walk from the head of the chain up through the reverse index until a root router is reached
  private fun fillRoots(
    roots: MutableMap<ModuleWebApplication, MutableList<Pair<UrlPath, PathElement?>>>,
    chain: ArrayDeque<PathElement>,
    counter: AtomicInteger,
  ) {
    // The counter is shared by every branch of one walk, so it caps total visits, not depth. The
    // chain-size check caps depth.
    if (counter.decrementAndGet() <= 0 || chain.size > MAX_DPS_DEPTH) return

    val element = chain.first()
    // A root router ends this branch even when no web application is registered for it.
    if (element is HttpRouter && element.root) {
      val webApplication = rootWebApplicationIndex[element]
      if (webApplication != null) {
        val path = buildPath(chain)
        val urlPath = webApplication.webApplication.provider.pathSpecification.parsePath(path)

        val lastPointer = chain.last().pointer

        // Picks the last chain element that has a PSI element not at offset 0 and a pointer other
        // than the start element's; null if none qualifies.
        val backNavigation = chain.findLast {
          val psi = it.pointer?.element
          val isAtStart = psi != null && psi.textOffset == 0

          !isAtStart && it.pointer != lastPointer
        }
        roots.getOrPut(webApplication, ::mutableListOf).add(urlPath to backNavigation)
      }

      return
    }

    reverseIndex[element]?.forEach {
      // Skipping elements already in the chain stops cycles in the reverse index.
      if (!chain.contains(it)) {
        chain.addFirst(it)
        fillRoots(roots, chain, counter)
        // Restores the chain so sibling branches see the same prefix.
        chain.removeFirst()
      }
    }
  }

  // Depth-first walk from the element down to the endpoint handlers, collecting their HTTP methods
  private fun fillDeclaredHttpMethods(
    result: MutableSet<String>,
    element: PathElement,
    visited: MutableSet<PathElement>,
    counter: AtomicInteger,
  ) {
    if (counter.decrementAndGet() <= 0 || visited.size > MAX_DPS_DEPTH) return
    if (!visited.add(element)) return

    when (element) {
      is HttpEndpointHandler -> {
        result.addAll(element.httpMethods)
      }
      is RoutingTableRecord -> {
        fillDeclaredHttpMethods(result, element.nextRouter, visited, counter)
      }
      is HttpRouter -> {
        element.routingTable.forEach { route -> fillDeclaredHttpMethods(result, route.nextRouter, visited, counter) }
        element.endpointHandlers.forEach { endpointHandler -> result.addAll(endpointHandler.httpMethods) }
      }
    }

    // Removing the element makes visited hold only the current path, so an element reachable by
    // two branches is walked again; the shared counter bounds that repeated work.
    visited.remove(element)
  }

  companion object {
    const val MAX_DPS_ITERATIONS: Int = 100_000
    const val MAX_DPS_DEPTH: Int = 32
  }
}
