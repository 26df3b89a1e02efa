/*
 * Turns indexed Django URL-configuration changesets into resolved routers and HTTP handlers for
 * the endpoints view, once the django package and a Django facet are present. resolveObjects walks
 * each file's changesets. createResolvedElements finds the PSI element at each changeset offset
 * and dispatches it to handlers for URL-conf files and variables, as_view class views, decorator
 * calls, plain function views and include calls. Anything it cannot resolve is kept as a stub
 * under a synthetic name. All handlers write into two maps keyed by qualified name, one for
 * routers and one for their changesets, which resolveObjects then joins. HTTP methods come from
 * view method names, viewset action dicts or decorator arguments, with GET as the fallback.
 */
package com.intellij.python.django.endpoints

import com.intellij.microservices.url.Authority
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.python.django.packages.restFramework.ref.DrfFQNamesProvider
import com.intellij.python.django.packages.restFramework.ref.DrfFunctionParameters
import com.intellij.python.django.run.DjangoRunUtils
import com.intellij.python.endpoints.HttpEndpointHandler
import com.intellij.python.endpoints.HttpHandler
import com.intellij.python.endpoints.HttpRouter
import com.intellij.python.endpoints.ObjectUID
import com.intellij.python.endpoints.RouterIndexHttpRouterProvider.ResolvedObject
import com.intellij.python.endpoints.RouterIndexHttpRouterProvider.ResolvedObjectIndex
import com.intellij.python.endpoints.Router
import com.intellij.python.endpoints.RouterAttachment
import com.intellij.python.endpoints.RouterChangeset
import com.intellij.python.endpoints.RouterIndexHttpRouterProvider
import com.intellij.python.endpoints.RoutingTableRecord
import com.intellij.python.endpoints.WebApplicationLogo
import com.intellij.python.endpoints.packageInstalledForAnyModule
import com.intellij.python.endpoints.toPsiFileAnchor
import com.jetbrains.django.DjangoFQNamesProvider
import com.jetbrains.django.DjangoFunctionParams
import com.jetbrains.django.DjangoIcons
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.python.FunctionParameter
import com.jetbrains.python.extensions.shortNames
import com.jetbrains.python.nameResolver.FQNamesProvider
import com.jetbrains.python.nameResolver.NameResolverTools
import com.jetbrains.python.psi.PyArgumentList
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyDecoratorList
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyKeyValueExpression
import com.jetbrains.python.psi.PyListLiteralExpression
import com.jetbrains.python.psi.PyParenthesizedExpression
import com.jetbrains.python.psi.PyQualifiedNameOwner
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PySequenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.psi.impl.PyDictLiteralExpressionImpl
import com.jetbrains.python.psi.types.TypeEvalContext
import javax.swing.Icon

class DjangoHttpRouterProvider : RouterIndexHttpRouterProvider(DjangoRouterResolver, DjangoEndpointsIndex.INDEX_ID) {

  override val webApplicationLogo: WebApplicationLogo
    get() = WebApplicationLogo.APP_DJANGO

  override val endpointIcon: Icon
    get() = DjangoIcons.Django

  override val pathSpecification: DjangoUrlPathSpecification
    get() = DjangoUrlPathSpecification

  /**
   * Active when the django package is installed in at least one module of the project; findRouters
   * also requires a Django facet per module.
   */
  override fun isActive(project: Project): Boolean =
    packageInstalledForAnyModule(project, "django")

  /**
   * Produces exactly one authority, built from the host and port of the selected Django server
   * setting; a router without a pointer passes a null project to that lookup.
   */
  override fun getAuthorities(rootRouter: HttpRouter): List<Authority.Exact> =
    listOf(Authority.Exact(DjangoRunUtils.evaluateSelectedDjangoServerHostPortString(rootRouter.pointer?.project)))

  override fun findRouters(module: Module): Collection<HttpRouter> {
    // Modules without a Django facet contribute no routers, even when the project-level isActive
    // check passed.
    if (!DjangoFacet.isPresent(module)) return emptyList()
    return super.findRouters(module)
  }

  override fun resolveObjects(
    module: Module,
    indexedObjects: Map<PyFile, List<RouterChangeset>>,
  ): List<ResolvedObject> {
    // Both maps are keyed by qualified name and filled by every handler below; getOrPut keeps the
    // first Router recorded for a name, so later changesets under that name attach to it.
    val resolvedRouters = mutableMapOf<String, Pair<PyFile, Router>>()
    val resolvedRouterChangesets = mutableMapOf<String, MutableList<Pair<PyFile, RouterChangeset>>>()

    indexedObjects.forEach { (pyFile: PyFile, changes: List<RouterChangeset>) ->
      changes.forEach { changeset: RouterChangeset ->
        if(!createResolvedElements(resolvedRouters, resolvedRouterChangesets, pyFile, changeset)) {
          // A changeset that the resolving pass rejects is not dropped: it is stored under a stub
          // name derived from its file and router offset, provided it carries a router.
          createStubForUnresolvedElement(resolvedRouters, resolvedRouterChangesets, pyFile, changeset)
        }
      }
    }

    // Within one name, changesets whose uid repeats an earlier one are dropped, keeping the first;
    // names that have changesets but no router entry are left out of the result.
    return resolvedRouterChangesets
      .mapValues { (_, value) -> value.distinctBy { it.second.uid } }
      .mapNotNull { (qn, changeset) ->
        resolvedRouters[qn]?.let {
          ResolvedObject(
            qualifiedName = qn,
            routerDefinition = it,
            changesets = changeset
          )
        }
      }
  }

  override fun resolveRouterAttachment(
    file: PyFile,
    routerAttachment: RouterAttachment,
    index: ResolvedObjectIndex,
  ): ResolvedObject? {
    // The attachment's variable name is looked up as a qualified name; a non-empty object context
    // is then appended with a dot, so variable a.b with context c is looked up as a.b.c, and a
    // missing entry yields null.
    val resolvedElement = index.findByQualifiedName(routerAttachment.objectUID.variableName) ?: return null
    if (routerAttachment.objectContext.isEmpty()) {
      return resolvedElement
    } else {
      return index.findByQualifiedName(resolvedElement.qualifiedName + "." + routerAttachment.objectContext)
    }
  }

  override fun resolveRenderedEndpointNavigationPointer(
    route: Collection<RoutingTableRecord>,
    handler: HttpEndpointHandler,
  ): SmartPsiElementPointer<PsiElement>? {
    // The last record of the route is used as the navigation target; an empty route gives null.
    return route.lastOrNull()?.pointer
  }

  /**
   * Pairs a decorator parameter that carries a list of HTTP methods with the method names allowed
   * for it; any name outside that set is ignored.
   */
  private class HttpMethodsListParameter(
    val parameter: FunctionParameter,
    val acceptedMethods: Set<String>,
  ) {
    fun extractHttpMethodsFromArgList(decoratorArgumentList: PyArgumentList): Set<String> {
      // An absent argument means the decorator's default, GET; an argument of any shape other than
      // the two handled below yields an empty set, not GET.
      val methodsExpression = decoratorArgumentList.getValueExpressionForParam(parameter) ?: return setOf("GET")
      val httpMethodsResult: MutableSet<String> = mutableSetOf()
      when (methodsExpression) {
        is PySequenceExpression -> extractHttpMethodsFromSequenceElements(methodsExpression, acceptedMethods, httpMethodsResult)
        is PyParenthesizedExpression -> {
          // If the method is a single string (in parentheses)
          val pyStringLiteralExpressions = PsiTreeUtil.getChildrenOfTypeAsList(methodsExpression, PyStringLiteralExpression::class.java).firstOrNull()
          // In the parenthesized case the first string, the first sequence and the first reference
          // child each add their method, so ('post') gives POST; unlike strings, reference names
          // are compared without uppercasing.
          pyStringLiteralExpressions?.let { pyStringLiteralExpression ->
            pyStringLiteralExpression.stringValue?.uppercase()?.let { literalMethod ->
              if (acceptedMethods.contains(literalMethod)) httpMethodsResult.add(literalMethod)
            }
          }
          PsiTreeUtil.getChildrenOfTypeAsList(methodsExpression, PySequenceExpression::class.java).firstOrNull()?.let { sequenceExpression ->
            extractHttpMethodsFromSequenceElements(sequenceExpression, acceptedMethods, httpMethodsResult)
          }
          val constant = PsiTreeUtil.getChildrenOfTypeAsList(methodsExpression, PyReferenceExpression::class.java).firstOrNull()
          constant?.name?.let { constantMethod ->
            if (acceptedMethods.contains(constantMethod)) httpMethodsResult.add(constantMethod)
          }
        }
        else -> {}
      }
      return httpMethodsResult
    }

    /**
     * String elements are uppercased before filtering and reference elements are matched by their
     * bare name; for ['get', 'Post', 'teapot'] with an allowed set of GET and POST, the result
     * gains GET and POST only.
     */
    private fun extractHttpMethodsFromSequenceElements(
      httpMethodsExpression: PySequenceExpression,
      acceptedMethods: Set<String>,
      httpMethodsResult: MutableSet<String>,
    ) {
      // If the list of HTTP methods is a sequence containing string literals
      httpMethodsExpression.elements.filterIsInstance<PyStringLiteralExpression>()
        .map { it.stringValue.uppercase() }
        .filter { acceptedMethods.contains(it) }
        .also { httpMethodsResult.addAll(it) }

      // If the list of HTTP methods is a sequence containing references
      httpMethodsExpression.elements.filterIsInstance<PyReferenceExpression>()
        .mapNotNull { it.name }
        .filter { acceptedMethods.contains(it) }
        .also { httpMethodsResult.addAll(it) }
    }
  }

  companion object {
    /**
     * Eight methods: looked up as lowercase method names on class-based views, and also used as
     * the allowed set for require_http_methods arguments.
     */
    private val SUPPORTED_HTTP_METHODS_IN_CLASS_VIEW_METHODS =
      setOf("GET", "HEAD", "POST", "PUT", "DELETE", "PATCH", "OPTIONS", "TRACE")
    /**
     * Allowed set for api_view and action method lists, narrower than the class-view set.
     */
    private val SUPPORTED_HTTP_METHODS_IN_FUN_VIEW_DECORATOR = setOf("GET", "POST", "PUT", "DELETE", "PATCH")
    /**
     * Viewset action names mapped to HTTP methods; list and retrieve both map to GET, so a viewset
     * defining both still yields a single GET key in extractHttpMethodsFromRouterViewSet.
     */
    private val VIEW_SET_METHODS_TO_HTTP_METHODS_MAPPING = mapOf(
      "list" to "GET",
      "retrieve" to "GET",
      "create" to "POST",
      "update" to "PUT",
      "destroy" to "DELETE",
      "partial_update" to "PATCH"
    )

    /**
     * Decorators whose HTTP methods are read from a list argument; for a decorator missing here,
     * extractHttpMethodsFromViewWithDecorator returns GET.
     */
    private val FUNC_VIEW_DECORATOR_TO_HTTP_METHOD_LIST_MAPPING = mapOf(
      DrfFQNamesProvider.API_VIEW_DECORATOR to HttpMethodsListParameter(DrfFunctionParameters.API_VIEW_HTTP_METHOD_NAMES, SUPPORTED_HTTP_METHODS_IN_FUN_VIEW_DECORATOR),
      DrfFQNamesProvider.ACTION_DECORATOR to HttpMethodsListParameter(DrfFunctionParameters.ACTION_METHODS, SUPPORTED_HTTP_METHODS_IN_FUN_VIEW_DECORATOR),
      DjangoFQNamesProvider.REQUIRE_HTTP_METHODS to HttpMethodsListParameter(DjangoFunctionParams.REQUIRE_HTTP_METHODS_REQUEST_METHOD_LIST, SUPPORTED_HTTP_METHODS_IN_CLASS_VIEW_METHODS),
    )

    /**
     * Decorators that imply a fixed method set and take no method argument.
     */
    private val FUN_VIEW_DECORATOR_TO_HTTP_METHOD_MAPPING = mapOf(
      DjangoFQNamesProvider.REQUIRE_GET to setOf("GET"),
      DjangoFQNamesProvider.REQUIRE_POST to setOf("POST"),
      DjangoFQNamesProvider.REQUIRE_SAFE to setOf("GET", "HEAD"),
    )

    /**
     * Decorators that make handleFunctionView read methods from the function's decorators; the
     * action decorator is not in this list, so on its own it does not trigger decorator parsing
     * for function views.
     */
    private val FUN_VIEW_SUPPORTED_DECORATORS = listOf(
      DrfFQNamesProvider.API_VIEW_DECORATOR,
      DjangoFQNamesProvider.REQUIRE_HTTP_METHODS,
    ) + FUN_VIEW_DECORATOR_TO_HTTP_METHOD_MAPPING.keys

    /**
     * Each provider here must have exactly one short name, otherwise single() throws when the
     * companion is initialised; handleFunctionView matches these short names against decorator
     * names.
     */
    private val FUN_VIEW_SUPPORTED_DECORATORS_SHORT_NAMES = FUN_VIEW_SUPPORTED_DECORATORS.map { it.shortNames.single() }

    /**
     * Registers each method of a viewset that carries a decorator named action as its own router,
     * keyed by the method's qualified name. Each gets one handler whose methods come from the
     * decorator's method list, plus the original changeset's attachments.
     */
    private fun handleViewSetDecoratedActions(
      resolvedRouters: MutableMap<String, Pair<PyFile, Router>>,
      resolvedRouterChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
      view: PyClass,
      resolvedFile: PyFile,
      changeset: RouterChangeset,
    ) {
      view.methods.filter { it.decoratorList?.findDecorator("action") != null }.forEach { function: PyFunction ->
        val qn = function.qualifiedName.toString()
        val functionAnchor = function.toPsiFileAnchor()
        resolvedRouters.getOrPut(qn) {
          resolvedFile to Router(root = false, psiFileAnchor = functionAnchor)
        }.second.let { resolvedRouter ->
          resolvedRouterChangesets.getOrPut(qn) { mutableListOf() }.add(
            resolvedFile to RouterChangeset(
              uid = ObjectUID(qn),
              psiFileAnchor = functionAnchor,
              router = resolvedRouter,
              routerAttachments = changeset.routerAttachments,
              httpHandlers = listOf(
                HttpHandler(
                  tailPath = "",
                  httpMethods = extractHttpMethodsFromViewWithDecorator(function, DrfFQNamesProvider.ACTION_DECORATOR).toList(),
                  psiFileAnchor = functionAnchor,
                )
              )
            )
          )
        }
      }
    }

    /**
     * Records a class view as a router with one handler. Generic viewsets also get their action
     * methods registered. Their HTTP methods come from the dict passed to as_view when that
     * argument is a dict literal, else from the viewset action methods the class defines. Other
     * classes contribute one method per supported HTTP verb they define, inherited ones included.
     * Returns false only when the file or qualified name cannot be found.
     */
    private fun handleClassView(
      resolvedRouters: MutableMap<String, Pair<PyFile, Router>>,
      resolvedRouterChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
      view: PyClass,
      viewCallExpression: PyCallExpression?,
      changeset: RouterChangeset,
    ): Boolean {
      val resolvedFile = view.containingFile as? PyFile ?: return false
      val qn = DjangoRouterResolver.extractQName(view, changeset.psiFileAnchor.psiTextOffset) ?: return false
      val resolvedAnchor = view.toPsiFileAnchor()
      val resolvedRouter = resolvedRouters.getOrPut(qn) {
        resolvedFile to Router(root = false, psiFileAnchor = resolvedAnchor)
      }.second

      val context = TypeEvalContext.codeAnalysis(resolvedFile.project, resolvedFile)
      val httpMethodsNames = if (NameResolverTools.isSubclass(view, DrfFQNamesProvider.GENERIC_VIEW_SET_CLASS, context)) {
        handleViewSetDecoratedActions(resolvedRouters, resolvedRouterChangesets, view, resolvedFile, changeset)
        // viewCallExpression is null when the class was reached through a bare reference, which
        // always leads to the router-style lookup below.
        val viewSetActionsDict = viewCallExpression?.argumentList?.getValueExpressionForParam(DrfFunctionParameters.AS_VIEW_ACTIONS) as? PyDictLiteralExpressionImpl
        if (viewSetActionsDict != null) {
          // Only the keys are used here: {'get': 'list', 'post': 'create'} gives GET and POST.
          val httpMethodToViewMethodMapping = extractHttpToViewMethodMappingFromDict(viewSetActionsDict)
          httpMethodToViewMethodMapping.keys.toList()
        }
        else {
          val httpMethodToFunction = extractHttpMethodsFromRouterViewSet(view, context)
          httpMethodToFunction.keys.toList()
        }
      }
      else {
        // A class with get and post methods yields GET, POST in the order of the supported set.
        val httpMethodToFunction = extractHttpMethodsFromClassBasedView(view, context)
        httpMethodToFunction.keys.toList()
      }

      resolvedRouterChangesets
        .getOrPut(qn) { mutableListOf() }
        .add(resolvedFile to RouterChangeset(
          uid = ObjectUID(qn),
          psiFileAnchor = resolvedAnchor,
          router = resolvedRouter,
          routerAttachments = changeset.routerAttachments,
          httpHandlers = listOf(HttpHandler(
            tailPath = "",
            httpMethods = httpMethodsNames,
            psiFileAnchor = resolvedAnchor
          ))
        ))
      return true
    }

    /**
     * A module-level variable referenced as a view or URL list becomes a router with one handler
     * that lists no HTTP methods.
     */
    private fun handleTargetExpression(
      resolvedRouters: MutableMap<String, Pair<PyFile, Router>>,
      resolvedRouterChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
      targetExpression: PyTargetExpression,
      changeset: RouterChangeset
    ): Boolean {
      val qn = DjangoRouterResolver.extractQName(targetExpression, changeset.psiFileAnchor.psiTextOffset) ?: return false
      val resolvedAnchor = targetExpression.toPsiFileAnchor()
      val resolvedFile = targetExpression.containingFile as PyFile
      val resolvedRouter = resolvedRouters.getOrPut(qn) {
        resolvedFile to Router(root = false, psiFileAnchor = resolvedAnchor)
      }.second

      resolvedRouterChangesets
        .getOrPut(qn) { mutableListOf() }
        .add(
          resolvedFile to RouterChangeset(
            uid = ObjectUID(qn),
            psiFileAnchor = resolvedAnchor,
            router = resolvedRouter,
            routerAttachments = changeset.routerAttachments,
            httpHandlers = listOf(
              HttpHandler(
                tailPath = "",
                httpMethods = emptyList(),
                psiFileAnchor = resolvedAnchor
              )
            )
          )
        )
      return true
    }

    /**
     * Records a function view as a router with one handler. Methods come, in priority order, from
     * methods already known from a wrapping decorator call, then from the function's own supported
     * decorators, and otherwise default to GET. The changeset carries no router attachments.
     */
    private fun handleFunctionView(
      resolvedRouters: MutableMap<String, Pair<PyFile, Router>>,
      resolvedRouterChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
      view: PyFunction,
      predefinedHttpMethods: Set<String> = emptySet(),
    ): Boolean {
      val resolvedFile = view.containingFile as? PyFile ?: return false
      // Unlike the class and variable handlers, this one derives the qualified name without the
      // changeset offset.
      val qn = DjangoRouterResolver.extractQName(view) ?: return false
      val resolvedAnchor = view.toPsiFileAnchor()
      val resolvedRouter = resolvedRouters.getOrPut(qn) {
        resolvedFile to Router(root = false, psiFileAnchor = resolvedAnchor)
      }.second

      val decoratorList = view.decoratorList

      val httpMethodsNamesFromDecorators =
        // try to extract HTTP methods from predefined decorator
        if(predefinedHttpMethods.isNotEmpty()) {
          predefinedHttpMethods
        }
        // try to extract HTTP methods from actual decorators
        else if(decoratorList != null && decoratorList.decorators.any { it.name in FUN_VIEW_SUPPORTED_DECORATORS_SHORT_NAMES }) {
          // The three extractors return empty sets for absent decorators, so the union holds only
          // what is present: @api_view(['POST']) gives POST and a bare @require_GET gives GET. If
          // the matching decorators have no readable methods, the union can be empty.
          extractHttpMethodsFromViewWithDecorator(view, DrfFQNamesProvider.API_VIEW_DECORATOR) +
          extractHttpMethodsFromViewWithDecorator(view, DjangoFQNamesProvider.REQUIRE_HTTP_METHODS) +
          extractHttpMethodsFromRequireDecorators(decoratorList)
        }
        // fallback to GET method
        else {
          setOf("GET")
        }

      resolvedRouterChangesets
        .getOrPut(qn) { mutableListOf() }
        .add(
          resolvedFile to RouterChangeset(
            uid = ObjectUID(qn),
            psiFileAnchor = resolvedAnchor,
            router = resolvedRouter,
            routerAttachments = emptyList(),
            httpHandlers = listOf(
              HttpHandler(
                tailPath = "",
                httpMethods = httpMethodsNamesFromDecorators.toList(),
                psiFileAnchor = resolvedAnchor
              )
            )
          )
        )
      return true
    }

    /**
     * Handles a call found at a changeset offset: include calls, View.as_view() calls, and Django
     * decorator calls that wrap a function view. A false result sends the changeset to the stub
     * path.
     */
    private fun handleViewCall(
      resolvedRouters: MutableMap<String, Pair<PyFile, Router>>,
      resolvedRouterChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
      callExpression: PyCallExpression,
      changeset: RouterChangeset,
    ): Boolean {
      // An include call counts as resolved only when its argument is a list or parenthesized
      // literal; for other arguments false is returned, so the changeset is kept as a stub.
      if (isInclude(callExpression)) {
        val includeArg = callExpression.argumentList?.getValueExpressionForParam(DjangoFunctionParams.INCLUDE_ARG)
        return includeArg is PyListLiteralExpression || includeArg is PyParenthesizedExpression
      }

      val resolvedFunction = if (isAsView(callExpression)) {
        // For MyView.as_view() the callee's first child is the reference MyView, which must
        // resolve to exactly one class. The result of handleClassView is not used: once the class
        // resolves, this branch reports success.
        val referenceExpression = callExpression.callee?.firstChild as? PyReferenceExpression ?: return false
        val resolvedElement = PyUtil.multiResolveTopPriority(referenceExpression.reference).singleOrNull() as? PyClass ?: return false
        handleClassView(resolvedRouters, resolvedRouterChangesets, resolvedElement, callExpression, changeset)
        return true
      }
      else {
        callExpression.callee?.reference?.resolve() as? PyQualifiedNameOwner ?: return false
      }

      val decoratorQName = resolvedFunction.qualifiedName ?: return false

      if(!isDjangoDecorator(callExpression)) {
        return false
      }

      // For require_http_methods the methods are read from this call's own arguments against the
      // eight-method set; fixed decorators take theirs from the fixed mapping. api_view adds
      // nothing here, which leaves handleFunctionView to read the function's decorators or fall
      // back to GET.
      val predefinedHttpMethods = mutableSetOf<String>()
      if(decoratorQName in DjangoFQNamesProvider.REQUIRE_HTTP_METHODS.names) {
        val decoratorArgumentList = callExpression.argumentList
        val functionParameterList = decoratorArgumentList?.let {
          FUNC_VIEW_DECORATOR_TO_HTTP_METHOD_LIST_MAPPING[DjangoFQNamesProvider.REQUIRE_HTTP_METHODS]?.extractHttpMethodsFromArgList(it)
        }.orEmpty()
        predefinedHttpMethods.addAll(functionParameterList)
      }
      else {
        FUN_VIEW_SUPPORTED_DECORATORS.singleOrNull { decoratorQName in it.names }?.let {
          predefinedHttpMethods.addAll(FUN_VIEW_DECORATOR_TO_HTTP_METHOD_MAPPING[it] ?: emptySet())
        }
      }

      // The view is the call's first argument, as in require_GET(view); failing that, it is the
      // first argument of the enclosing call, as in require_http_methods(['GET'])(view), where the
      // inner call only builds the decorator.
      val viewArgument = (callExpression.arguments.firstOrNull() as? PyReferenceExpression)
                         ?: (callExpression.parent as? PyCallExpression)?.arguments?.firstOrNull() as? PyReferenceExpression
                         ?: return false

      // The argument must resolve to exactly one function; classes and ambiguous references are
      // rejected.
      val function = PyUtil.multiResolveTopPriority(viewArgument.reference).singleOrNull() as? PyFunction ?: return false
      return handleFunctionView(resolvedRouters, resolvedRouterChangesets, function, predefinedHttpMethods)
    }

    /**
     * Keeps an unresolved changeset under the stub name computed from its file and router offset,
     * reusing the changeset's own router and handlers; changesets without a router are dropped
     * entirely.
     */
    private fun createStubForUnresolvedElement(
      resolvedRouters: MutableMap<String, Pair<PyFile, Router>>,
      resolvedRouterChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
      pyFile: PyFile,
      changeset: RouterChangeset
    ) {
      changeset.router?.let { router ->
        val qnStub = DjangoRouterResolver.createStubQName(pyFile, router.psiFileAnchor.psiTextOffset)
        // If several unresolved changesets share a stub name, the first router stays and the later
        // changesets are appended to its list.
        resolvedRouters.getOrPut(qnStub) { pyFile to router }
        resolvedRouterChangesets.getOrPut(qnStub) { mutableListOf() }.add(
          pyFile to RouterChangeset(
            uid = ObjectUID(qnStub),
            psiFileAnchor = changeset.psiFileAnchor,
            router = changeset.router,
            routerAttachments = changeset.routerAttachments,
            httpHandlers = changeset.httpHandlers
          )
        )
      }
    }

    /**
     * Finds the PSI element at the changeset offset and dispatches it; true means the changeset
     * was recorded under a resolved name.
     */
    private fun createResolvedElements(
      resolvedRouters: MutableMap<String, Pair<PyFile, Router>>,
      resolvedRouterChangesets: MutableMap<String, MutableList<Pair<PyFile, RouterChangeset>>>,
      pyFile: PyFile,
      changeset: RouterChangeset
    ): Boolean {
      // Offset zero stands for the whole file, so the file itself is the element; otherwise the
      // parent of the leaf at the offset is used, and a non-Python parent ends resolution with
      // false.
      val elementAtOffsetParent = (if(changeset.psiFileAnchor.psiTextOffset == 0) {
        pyFile
      } else {
        pyFile.findElementAt(changeset.psiFileAnchor.psiTextOffset)?.parent
      }) as? PyElement ?: return false

      // A file or a variable is itself a router. The router is marked root when this file is the
      // root URL configuration, and the changeset keeps its original anchor and handlers, with its
      // attachments resolved against this file.
      if (elementAtOffsetParent is PyFile || elementAtOffsetParent is PyTargetExpression) {
        val qn = DjangoRouterResolver.extractQName(elementAtOffsetParent, changeset.psiFileAnchor.psiTextOffset) ?: return false
        val resolvedAnchor = elementAtOffsetParent.toPsiFileAnchor()
        val resolvedRouter = resolvedRouters.getOrPut(qn) {
          pyFile to Router(
            root = DjangoRouterResolver.isRootUrlConfFile(elementAtOffsetParent),
            psiFileAnchor = resolvedAnchor
          )
        }.second

        resolvedRouterChangesets.getOrPut(qn) { mutableListOf() }.add(
          pyFile to RouterChangeset(
            uid = ObjectUID(qn),
            psiFileAnchor = changeset.psiFileAnchor,
            router = resolvedRouter,
            httpHandlers = changeset.httpHandlers,
            routerAttachments = DjangoRouterResolver.resolveAttachments(changeset.routerAttachments, pyFile)
          )
        )
        return true
      }
      else {
        // The upward search stops at an argument list. An element passed as an argument, such as a
        // view in path('', views.index), does not pick up the enclosing path call and falls
        // through to the reference branch, while an element inside the callee of MyView.as_view()
        // reaches that call.
        val callExpression = PsiTreeUtil.getParentOfType(elementAtOffsetParent, PyCallExpression::class.java, true, PyArgumentList::class.java)
        if (callExpression != null) {
          return handleViewCall(resolvedRouters, resolvedRouterChangesets, callExpression, changeset)
        }
        else if(elementAtOffsetParent is PyReferenceExpression) {
          // The topmost enclosing reference is resolved, so a leaf inside views.index resolves the
          // whole qualified reference rather than just views; the result must be a single
          // function, variable or class.
          val viewReferenceExpression = PsiTreeUtil.getTopmostParentOfType(elementAtOffsetParent, PyReferenceExpression::class.java)
          val reference = viewReferenceExpression?.reference ?: elementAtOffsetParent.reference
          val resolvedElement = PyUtil.multiResolveTopPriority(reference).singleOrNull()
          return when (resolvedElement) {
            is PyFunction -> handleFunctionView(resolvedRouters, resolvedRouterChangesets, resolvedElement)
            is PyTargetExpression -> handleTargetExpression(resolvedRouters, resolvedRouterChangesets, resolvedElement, changeset)
            is PyClass -> handleClassView(resolvedRouters, resolvedRouterChangesets, resolvedElement, null, changeset)
            else -> false
          }
        }
        return false
      }
    }


    /**
     * Method lookup includes inherited methods; keys keep the order of the supported set because
     * the map is linked.
     */
    private fun extractHttpMethodsFromClassBasedView(
      view: PyClass,
      context: TypeEvalContext,
    ): MutableMap<String, PyFunction> {
      val httpMethodToFunction = linkedMapOf<String, PyFunction>()
      SUPPORTED_HTTP_METHODS_IN_CLASS_VIEW_METHODS.forEach { httpMethodName ->
        val function = view.findMethodByName(httpMethodName.lowercase(), true, context) ?: return@forEach
        httpMethodToFunction[httpMethodName] = function
      }
      return httpMethodToFunction
    }

    /**
     * Only pairs whose key and value are both string literals are kept; keys are uppercased, and a
     * repeated key keeps its last value.
     */
    private fun extractHttpToViewMethodMappingFromDict(viewSetActionsDict: PyDictLiteralExpressionImpl): Map<String, String> =
      viewSetActionsDict.components.filterIsInstance<PyKeyValueExpression>().mapNotNull { keyValue ->
        ((keyValue.key as? PyStringLiteralExpression)?.stringValue)?.let { httpMethodName ->
          ((keyValue.value as? PyStringLiteralExpression)?.stringValue)?.let { viewMethodName ->
            httpMethodName.uppercase() to viewMethodName
          }
        }
      }.toMap()

    /**
     * Keys are HTTP methods, so a later action name that maps to the same method replaces the
     * earlier entry; inherited action methods count too.
     */
    private fun extractHttpMethodsFromRouterViewSet(
      view: PyClass,
      context: TypeEvalContext,
    ): Map<String, String> {
      val httpMethodToFunction = linkedMapOf<String, String>()
      VIEW_SET_METHODS_TO_HTTP_METHODS_MAPPING.forEach { (viewSetMethodName, httpMethodName) ->
        val function = view.findMethodByName(viewSetMethodName, true, context) ?: return@forEach
        httpMethodToFunction[httpMethodName] = function.name ?: return@forEach
      }
      return httpMethodToFunction
    }

    /**
     * A missing decorator gives an empty set, so callers can union results. A bare decorator
     * without parentheses gives GET, as does a decorator absent from the list mapping; otherwise
     * the argument list is parsed, where an omitted methods argument also means GET.
     */
    private fun extractHttpMethodsFromViewWithDecorator(view: PyFunction, decoratorName: FQNamesProvider): Set<String> {
      val decoratorList = view.decoratorList ?: return emptySet()
      val decorator = decoratorList.findDecorator(decoratorName.shortNames.first()) ?: return emptySet()
      val decoratorArgumentList = decorator.argumentList
      if (decoratorArgumentList == null) return setOf("GET") // the default HTTP method if the decorator has no arguments
      val functionParameterList = FUNC_VIEW_DECORATOR_TO_HTTP_METHOD_LIST_MAPPING[decoratorName] ?: return setOf("GET")
      return functionParameterList.extractHttpMethodsFromArgList(decoratorArgumentList)
    }

    /**
     * Unions the fixed method sets of all matching require-style decorators on the function, so
     * require_safe gives GET and HEAD; decorators outside the fixed mapping add nothing.
     */
    fun extractHttpMethodsFromRequireDecorators(
      decoratorList: PyDecoratorList
    ): Set<String> =
      decoratorList.decorators
        .flatMap { decorator ->
          FUN_VIEW_DECORATOR_TO_HTTP_METHOD_MAPPING
            .filterKeys { NameResolverTools.isCalleeShortCut(decorator, it) }
            .values
            .flatten()
        }
        .toSet()
  }
}
