/*
 * Builds linked HTTP router trees for a module from a file-based index of router changesets.
 * findRouters first maps each Python file in the module's transitive endpoint scope to its indexed
 * changesets. It then resolves every changeset to a qualified name, recording a router definition
 * where one is found, and finally links routers through their attachments. Resolution fills two
 * maps keyed by qualified name. Tree building caches HttpRouter instances by qualified name, so
 * each router is built once and shared by every router that mounts it.
 */
package com.intellij.python.endpoints

import com.intellij.microservices.endpoints.ModuleEndpointsFilter
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.ID
import com.jetbrains.python.extensions.qName
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyQualifiedNameOwner
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.impl.PyImportedModule
import com.jetbrains.python.psi.resolve.QualifiedNameFinder
import com.jetbrains.python.psi.types.TypeEvalContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class RouterIndexHttpRouterProvider(
  val routerResolver: RouterResolver,
  private val indexKey: ID<RouterChangeset, Void?>,
) : HttpRouterProvider {

  /**
   * Inverts the index: every key in the project is looked up for the files holding it within the
   * transitive scope, and the pairs are grouped per file. Files whose PSI is not a PyFile are
   * dropped.
   */
  private fun getIndexedObjects(module: Module) : Map<PyFile, List<RouterChangeset>>{
    val index = FileBasedIndex.getInstance()
    val routerChangesets = index.getAllKeys(indexKey, module.project)
    val transitiveScope = ModuleEndpointsFilter(module, true, false).transitiveSearchScope
    return routerChangesets.flatMap { changeset ->
      index.getContainingFiles(indexKey, changeset, transitiveScope)
           .mapNotNull {
             it.findPsiFile(module.project) as? PyFile
           }
           .map { it to changeset }
    }.groupBy({ it.first }, { it.second })
  }

  data class ResolvedObject(val qualifiedName: String, val routerDefinition: Pair<PyFile, Router>?,
                            val changesets: List<Pair<PyFile, RouterChangeset>>)

  data class ResolvedObjectIndex(val objects: List<ResolvedObject>) {
    /**
     * Keyed by file plus changeset uid; when two objects produce the same key, toMap keeps the
     * later one.
     */
    private val fileObjectIdx by lazy {
      objects.flatMap {
        it.changesets.map { (file, changeset) ->
          (file to changeset.uid) to it
        }
      }.toMap()
    }

    private val qualifiedNameIdx by lazy {
      // associateBy keeps the last object when a qualified name repeats.
      objects.associateBy { it.qualifiedName }
    }

    fun findByQualifiedName(qualifiedName: String): ResolvedObject? {
      return qualifiedNameIdx[qualifiedName]
    }

    fun findByFileAndObjectUID(file: PyFile, objectUID: ObjectUID): ResolvedObject? {
      return fileObjectIdx[file to objectUID]
    }
  }

  protected open fun resolveObjects(
    module: Module,
    indexedObjects: Map<PyFile, List<RouterChangeset>>,
  ): List<ResolvedObject> {
    val qnRouters = mutableMapOf<String, Pair<PyFile, Router>>()
    // The withDefault getter makes getValue(qn) create and store an empty list on first use, so
    // process can append without checking for the key.
    val qnChangesets = with(mutableMapOf<String, MutableList<Pair<PyFile, RouterChangeset>>>()) {
      withDefault { getOrPut(it) { mutableListOf() } }
    }
    indexedObjects.forEach { (pyFile, changesets) ->
      for (changeset in changesets) {
        process(qnRouters, qnChangesets, module, pyFile, changeset)
      }
    }
    // Only names that received at least one changeset become ResolvedObjects; routerDefinition is
    // null when no router was found for that name.
    return qnChangesets.map { (qn, changesets) -> ResolvedObject(qn, qnRouters[qn], changesets) }
  }

  private fun process(
    qnRouters: MutableMap<String, Pair<PyFile, Router>>,
    qnChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
    module: Module,
    pyFile: PyFile,
    changeset: RouterChangeset,
  ) {
    // The anchor offset locates a token in the file; a changeset whose offset yields no element is
    // skipped.
    val psiElement = pyFile.findElementAt(changeset.psiFileAnchor.psiTextOffset) ?: return
    val router = changeset.router
    // A changeset that carries a router defines it: the name comes from the anchor element's
    // parent, and the definition replaces any earlier one recorded for that name.
    if (router != null) {
      val qn = (psiElement.parent as? PyQualifiedNameOwner)?.qualifiedName ?: return
      qnRouters[qn] = pyFile to router
      qnChangesets.getValue(qn).add(pyFile to changeset)
      return
    }
    // Otherwise the anchor token's text is resolved as a name in the file, and the kind of the
    // first result decides how its qualified name is taken.
    val names = pyFile.multiResolveName(psiElement.text)
    val refElement = names.firstOrNull()?.element
    val qn = when (refElement) {
      is PyFile -> refElement.qName?.toString()
      is PyTargetExpression -> refElement.qualifiedName
      is PyImportedModule -> refElement.importedPrefix.toString()
      is PyElement -> QualifiedNameFinder.getQualifiedName(refElement)
      else -> null
    } ?: return
    qnChangesets.getValue(qn).add(pyFile to changeset)
    // Fallback when no definition has been recorded yet: the target's evaluated type is passed to
    // routerResolver.smartResolve, and if that yields nothing the name stays without a router.
    if (!qnRouters.containsKey(qn) && refElement is PyTargetExpression) {
      val typeEvalContext = TypeEvalContext.codeAnalysis(module.project, pyFile)
      val resolvedRouter = routerResolver.smartResolve(refElement, typeEvalContext.getType(refElement))?.let {
        pyFile to it
      } ?: return
      qnRouters.put(qn, resolvedRouter)
    }
  }

  /**
   * A non-empty objectContext names a member of the mapped object, e.g. object "app.api" with
   * context "v1" is looked up as "app.api.v1".
   */
  open fun resolveRouterAttachment(file: PyFile, routerAttachment: RouterAttachment, index: ResolvedObjectIndex): ResolvedObject? {
    val mappedObject = index.findByFileAndObjectUID(file, routerAttachment.objectUID)
    return if (mappedObject == null) null
    else if (routerAttachment.objectContext.isEmpty()) {
      mappedObject
    }
    else {
      index.findByQualifiedName(mappedObject.qualifiedName + "." + routerAttachment.objectContext)
    }
  }

  private fun buildRouterTrees(
    resolvedObjects: List<ResolvedObject>): Collection<HttpRouter> {
    // Null values mark names already visited that have no router, so they are not built again.
    val instances = mutableMapOf<String, HttpRouter?>()
    val index = ResolvedObjectIndex(resolvedObjects)
    for (resolvedObject in resolvedObjects) {
      buildHttpRouter(instances, index, resolvedObject)
    }
    // Every built router is returned, including those also mounted under another router.
    return instances.values.filterNotNull()
  }

  private fun buildHttpRouter(
    instances: MutableMap<String, HttpRouter?>,
    index: ResolvedObjectIndex,
    resolvedObject: ResolvedObject): HttpRouter? {
    // The entry is stored before recursing into attachments, so a mount cycle returns the partly
    // built router instead of recursing without end.
    if (instances.contains(resolvedObject.qualifiedName)) {
      return instances[resolvedObject.qualifiedName]
    }
    val router = resolvedObject.routerDefinition?.let { (pyFile, router) ->
      HttpRouter(router.psiFileAnchor.toPointer(pyFile), resolvedObject.qualifiedName, resolvedObject.qualifiedName,
                 router.root, router.defaultMountPath, router.prefixPath)
    }
    instances[resolvedObject.qualifiedName] = router
    if (router == null) return null
    for ((pyFile, resolvedChangeset) in resolvedObject.changesets) {
      router.routingTable.addAll(resolvedChangeset.routerAttachments
        .mapNotNull { attachment ->
          val mountObject = resolveRouterAttachment(pyFile, attachment, index) ?: return@mapNotNull null
          val mountRouter = buildHttpRouter(instances, index, mountObject) ?: return@mapNotNull null
          val definitionPointer = attachment.definitionAnchor.toPointer(pyFile)
          val referencePointer = attachment.referenceAnchor.toPointer(pyFile)
          // An empty attachment prefix falls back to the mounted router's default mount path.
          val effectiveMountPath = attachment.urlPathPrefix.ifEmpty { mountRouter.defaultMountPath }
          RoutingTableRecord(definitionPointer, referencePointer, effectiveMountPath, mountRouter)
        })
      router.endpointHandlers.addAll(resolvedChangeset.httpHandlers
                                       .map { HttpEndpointHandler(it.psiFileAnchor.toPointer(pyFile), it.tailPath, it.httpMethods) })
    }
    return router
  }

  /**
   * The three stages run in order, each consuming the previous stage's result.
   */
  override fun findRouters(module: Module): Collection<HttpRouter> {
    val indexedObjects = getIndexedObjects(module)
    val resolvedObjects = resolveObjects(module, indexedObjects)
    return buildRouterTrees(resolvedObjects)
  }
}
