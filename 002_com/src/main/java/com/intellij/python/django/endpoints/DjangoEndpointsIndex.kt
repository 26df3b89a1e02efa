/*
 * Builds a file-based index of Django URL configuration: each Python module with a top-level
 * `urlpatterns` is walked once, and routers, views and the links between them are recorded.
 * `getIndexer` runs `collectElements`, which fills three maps keyed by `ObjectUID`: routers,
 * attachments per owner, and handlers per view. It then turns every collected router into one
 * `RouterChangeset` key. An anonymous visitor handles top-level assignments, `+=`, `register`
 * calls and `extend` calls. It hands each list of URL entries to `PathCallsVisitor`, which records
 * a view for each `path`/`re_path` call, prefixed by the routes of any enclosing `include`.
 */
package com.intellij.python.django.endpoints

import com.intellij.psi.util.PsiTreeUtil
import com.intellij.python.django.packages.restFramework.DjangoRestFrameworkNames
import com.intellij.python.django.packages.restFramework.ref.DrfFQNamesProvider
import com.intellij.python.endpoints.HttpHandler
import com.intellij.python.endpoints.ObjectUID
import com.intellij.python.endpoints.Router
import com.intellij.python.endpoints.RouterAttachment
import com.intellij.python.endpoints.RouterChangeset
import com.intellij.python.endpoints.RouterIndex
import com.intellij.python.endpoints.toPsiFileAnchor
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.jetbrains.django.DjangoFQNamesProvider
import com.jetbrains.django.DjangoFunctionParams
import com.jetbrains.python.nameResolver.NameResolverTools
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyAugAssignmentStatement
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyListLiteralExpression
import com.jetbrains.python.psi.PyParenthesizedExpression
import com.jetbrains.python.psi.PyRecursiveElementVisitor
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression

/**
 * Keys are whole changesets and values are always null; `DjangoRouterResolver` is passed to the
 * base index.
 */
class DjangoEndpointsIndex : RouterIndex(DjangoRouterResolver) {

  companion object {
    val INDEX_ID: ID<RouterChangeset, Void> = ID.create("Python.endpoints.django")
  }

  override fun getName() = INDEX_ID

  /**
   * Files that are not Python files, or have no `urlpatterns`, map to an empty result.
   */
  override fun getIndexer(): DataIndexer<RouterChangeset, Void, FileContent> = DataIndexer { inputData: FileContent ->
    val file = inputData.psiFile as? PyFile ?: return@DataIndexer emptyMap()

    val httpHandlers = mutableMapOf<ObjectUID, MutableList<HttpHandler>>()
    val routers = mutableMapOf<ObjectUID, Router>()
    val mappings = mutableMapOf<ObjectUID, MutableList<RouterAttachment>>()
    collectElements(file, routers, mappings, httpHandlers)

    // Every collected router becomes a key, even one with no attachments or handlers; missing map
    // entries become empty lists.
    routers.map { (uid, router) ->
      RouterChangeset(uid, router.psiFileAnchor, router, mappings[uid] ?: emptyList(), httpHandlers[uid] ?: emptyList())
    }.associateWith { null }
  }

  private fun collectElements(
    file: PyFile,
    routers: MutableMap<ObjectUID, Router>,
    mappings: MutableMap<ObjectUID, MutableList<RouterAttachment>>,
    httpHandlers: MutableMap<ObjectUID, MutableList<HttpHandler>>,
  ) {
    // Bailing out here also skips the file-level router, so such files contribute nothing at all.
    if (!isPossibleUrlConfFile(file)) {
      return
    }
    // The file router uses the bare file name; variables use "file name.variable", e.g.
    // "urls.py.urlpatterns".
    val fileId = ObjectUID(file.name)

    routers[fileId] = Router(psiFileAnchor = file.toPsiFileAnchor())
    // Ids of `urlpatterns` variables already attached to the file router, so a later `extend` call
    // does not attach the same variable again.
    val fileAttachedIds = mutableSetOf<ObjectUID>()

    val visitor = object : PyRecursiveElementVisitor() {
      override fun visitPyAssignmentStatement(assignment: PyAssignmentStatement) {
        // The super call comes first so nested code is still visited; the handlers below act only
        // on module-level statements.
        super.visitPyAssignmentStatement(assignment)

        if (assignment.parent !is PyFile)
          return

        val assignedValue = assignment.assignedValue ?: return
        // Assignments with several targets, like `a = b = [...]`, are skipped.
        val targetExpression = assignment.targets.singleOrNull() ?: return
        // Both handlers are tried; one acts only on call values and the other only on references,
        // lists and parentheses, so at most one records anything.
        handleRouterDeclaration(targetExpression, assignedValue)
        handleUrlpatternsAssignedValue(targetExpression, assignedValue, true)
      }

      override fun visitPyAugAssignmentStatement(assignment: PyAugAssignmentStatement) {

        super.visitPyAugAssignmentStatement(assignment)

        if (assignment.parent !is PyFile)
          return

        val assignedValue = assignment.value ?: return
        val targetExpression = assignment.target

        // Passing false keeps `urlpatterns += [...]` from attaching the variable to the file
        // router a second time.
        handleUrlpatternsAssignedValue(targetExpression, assignedValue, false)
      }

      // There is no super call, so this visitor never descends into call arguments; list contents
      // reach `PathCallsVisitor` through the handlers instead.
      override fun visitPyCallExpression(callExpression: PyCallExpression) {
        handleRouterRegisterCall(callExpression)
        handleUrlsExtendCall(callExpression)
      }

      private fun handleUrlsExtendCall(callExpression: PyCallExpression) {
        val callee = callExpression.callee ?: return
        if (callee.name != "extend") return
        // urlpatterns.extend()
        val urlsReference = callee.firstChild as? PyReferenceExpression ?: return
        val urlsRefName = urlsReference.name ?: return
        // Only variables already recorded by an earlier top-level assignment match, so an `extend`
        // that appears before that assignment is ignored.
        val urlsId = routers.keys.singleOrNull { it.variableName == file.name + "." + urlsRefName } ?: return
        val urlsRefAnchor = urlsReference.toPsiFileAnchor()
        val pathCallsList = callExpression.arguments.firstOrNull() as? PyListLiteralExpression ?: return
        routers.getOrPut(urlsId) { Router(psiFileAnchor = urlsRefAnchor) }
        // `add` returns false when the id is already attached, which prevents a duplicate file
        // attachment.
        if(urlsRefName == "urlpatterns" && fileAttachedIds.add(urlsId)) {
          mappings.getOrPut(fileId) { mutableListOf() }.add(RouterAttachment(urlsRefAnchor, urlsRefAnchor, "", urlsId, ""))
        }
        pathCallsList.accept(PathCallsVisitor(mappings, urlsId, httpHandlers, routers)
        )
      }

      private fun handleRouterRegisterCall(callExpression: PyCallExpression) {
        val callee = callExpression.callee ?: return
        if (!NameResolverTools.isCalleeShortCut(callExpression, DjangoFQNamesProvider.ROUTER_REGISTER)) {
          return
        }
        val routerReference = callee.firstChild as? PyReferenceExpression ?: return
        val routerName = routerReference.name ?: return
        // The router must already be recorded by `handleRouterDeclaration`, which happens when its
        // declaration was visited earlier in the file.
        val routerId = routers.keys.singleOrNull { it.variableName == file.name + "." + routerName } ?: return
        val routerRefAnchor = routerReference.toPsiFileAnchor()

        // The prefix must be a string literal and the viewset must be a plain reference; otherwise
        // nothing is recorded for this call.
        val prefix = callExpression.getArgument(DjangoFunctionParams.ROUTER_REGISTER_PREFIX, PyStringLiteralExpression::class.java)?.stringValue ?: return
        val viewSetExpression = callExpression.getArgument(DjangoFunctionParams.ROUTER_REGISTER_VIEWSET, PyReferenceExpression::class.java) ?: return
        val viewSetAnchor = viewSetExpression.toPsiFileAnchor()
        // The id comes from the viewset's text offset, so the same viewset registered twice gets
        // two separate ids.
        val uid = createStubIdForViewWithPrefix(viewSetExpression)

        routers[uid] = Router(psiFileAnchor = viewSetAnchor)
        httpHandlers.getOrPut(uid) { mutableListOf() }.add(HttpHandler("", emptyList(), viewSetAnchor))
        // Links the router's reference to the viewset under the registered prefix.
        mappings.getOrPut(routerId) { mutableListOf() }.add(RouterAttachment(routerRefAnchor, viewSetAnchor, prefix, uid, ""))
      }

      private fun handleUrlpatternsAssignedValue(urlsTargetExpression: PyExpression, assignedValue: PyExpression, isAssignmentStatement: Boolean) {
        // Other values, such as call results or `+` expressions, record nothing.
        if (assignedValue !is PyReferenceExpression && assignedValue !is PyListLiteralExpression && assignedValue !is PyParenthesizedExpression) {
          return
        }

        val urlsTargetName = urlsTargetExpression.name ?: return
        val urlsTargetId = ObjectUID("${file.name}.$urlsTargetName")
        val targetAnchor = urlsTargetExpression.toPsiFileAnchor()

        routers.getOrPut(urlsTargetId) { Router(psiFileAnchor = targetAnchor) }
        if(urlsTargetName == "urlpatterns" && isAssignmentStatement) {
          fileAttachedIds.add(urlsTargetId)
          mappings.getOrPut(fileId) { mutableListOf() }.add(RouterAttachment(targetAnchor, targetAnchor, "", urlsTargetId, ""))
        }

        // Handles `urlpatterns = router.urls`: the qualifier must name a router that has already
        // been recorded, and it is then attached without a prefix.
        if (assignedValue is PyReferenceExpression) {
          if(assignedValue.name != "urls") return
          val routerReference = assignedValue.firstChild as? PyReferenceExpression ?: return
          val routerId = routers.keys.singleOrNull { it.variableName == file.name + "." + routerReference.name } ?: return
          mappings.getOrPut(urlsTargetId) { mutableListOf() }
            .add(RouterAttachment(targetAnchor, routerReference.toPsiFileAnchor(), "", routerId, ""))
          return
        }

        val pathCallsList: PyListLiteralExpression = when (assignedValue) {
          is PyListLiteralExpression -> assignedValue
          is PyParenthesizedExpression -> PsiTreeUtil.findChildOfType(assignedValue, PyListLiteralExpression::class.java, true, PyCallExpression::class.java) ?: return
          else -> return
        }

        pathCallsList.accept(PathCallsVisitor(mappings, urlsTargetId, httpHandlers, routers))
      }

      private fun handleRouterDeclaration(routerTargetExpression: PyExpression, assignedValue: PyExpression) {
        // The router is recognized only by the text of the callee name containing the fragment;
        // nothing is resolved.
        val expression = assignedValue as? PyCallExpression ?: return
        val callee = expression.callee ?: return
        val routerClassName = callee.name ?: return
        if (!routerClassName.contains(DjangoRestFrameworkNames.ROUTER_CLASS_NAME_FRAGMENT)) return
        val routerTargetName = routerTargetExpression.name ?: return
        val routerTargetId = ObjectUID(file.name + "." + routerTargetName)
        routers.getOrPut(routerTargetId) { Router(psiFileAnchor = routerTargetExpression.toPsiFileAnchor()) }
      }
    }
    file.accept(visitor)
  }


  /**
   * Writes into the same maps as the outer visitor; every path call it finds is attached to
   * `targetId`.
   */
  inner class PathCallsVisitor(
    private val mappings: MutableMap<ObjectUID, MutableList<RouterAttachment>>,
    private val targetId: ObjectUID,
    private val httpHandlers: MutableMap<ObjectUID, MutableList<HttpHandler>>,
    private val routers: MutableMap<ObjectUID, Router>,
  ) : PyRecursiveElementVisitor() {
    override fun visitPyCallExpression(pathCall: PyCallExpression) {
      // The super call comes first so path calls nested in `include([...])` are visited too, each
      // attached to the same `targetId`.
      super.visitPyCallExpression(pathCall)
      if (!isPathOrRePath(pathCall)) {
        return
      }
      val argumentList = pathCall.argumentList ?: return
      // Entries whose route is not a string literal, or that have no view argument, are skipped.
      val route = argumentList.getValueExpressionForParam(DjangoFunctionParams.URL_ROUTE) as? PyStringLiteralExpression ?: return
      val viewExpression = argumentList.getValueExpressionForParam(DjangoFunctionParams.URL_VIEW) ?: return
      // For `path("api/", include([path("users/", v)]))` the inner call's prefix is "api/" +
      // "users/" = "api/users/".
      val prefix = calculateParentIncludePrefixes(pathCall) + route.stringValue
      val viewReferenceAnchor = viewExpression.toPsiFileAnchor()
      // The outer path's view is the `include(...)` call itself, so it is recorded as a view as
      // well, with its own route.
      val uid = createStubIdForViewWithPrefix(viewExpression)
      routers[uid] = Router(psiFileAnchor = viewReferenceAnchor)
      httpHandlers.getOrPut(uid) { mutableListOf()}.add(HttpHandler("", emptyList(), viewReferenceAnchor))
      mappings.getOrPut(targetId) { mutableListOf() }.add(RouterAttachment(pathCall.toPsiFileAnchor(), viewReferenceAnchor, prefix, uid, ""))
    }

    /**
     * Climbs each `include` → `path` pair upward and joins the routes from the outermost to the
     * innermost; it stops with "" at the first ancestor call that does not fit.
     */
    private fun calculateParentIncludePrefixes(pathCallExpression: PyCallExpression): String {
      val parentCall = PsiTreeUtil.getParentOfType(pathCallExpression, PyCallExpression::class.java, true) ?: return ""
      if (!isInclude(parentCall)) {
        return ""
      }
      val includePathCall = PsiTreeUtil.getParentOfType(parentCall, PyCallExpression::class.java, true) ?: return ""
      if (!isPathOrRePath(includePathCall)) {
        return ""
      }
      // A route that is not a string literal adds nothing, but the climb still goes on past it.
      val parentPrefix = (includePathCall.argumentList?.getValueExpressionForParam(DjangoFunctionParams.URL_ROUTE) as? PyStringLiteralExpression)?.stringValue

      return calculateParentIncludePrefixes(includePathCall) + parentPrefix.orEmpty()
    }
  }

  /**
   * Drops the last extension and appends the expression's offset, e.g. "urls.py" with offset 345
   * gives "urls.345".
   */
  internal fun createStubIdForViewWithPrefix(viewExpression: PyExpression): ObjectUID {
    val containingFileName = viewExpression.containingFile.name
    return ObjectUID("${containingFileName.substringBeforeLast(".")}.${viewExpression.textOffset}")
  }

  private fun isPossibleUrlConfFile(file: PyFile): Boolean {
    // A `urlpatterns` name anywhere among the top-level attributes is enough.
    return file.topLevelAttributes.any { it.name == "urlpatterns" }
  }

  /**
   * Raising this number makes the platform discard stored data and re-index files.
   */
  override fun getVersion(): Int = 11

}

fun isAsView(call: PyCallExpression): Boolean = NameResolverTools.isCalleeShortCut(call, DjangoFQNamesProvider.TEMPLATE_AS_VIEW_FUNCTION)

fun isInclude(call: PyCallExpression): Boolean = NameResolverTools.isCalleeShortCut(call, DjangoFQNamesProvider.INCLUDE_FUNCTION)

/**
 * Used both to spot URL entries and to find the enclosing `path` of an `include`.
 */
fun isPathOrRePath(call: PyCallExpression): Boolean = NameResolverTools.isCalleeShortCut(call, DjangoFQNamesProvider.URL_PATH_OR_RE_PATH_FUNCTION)

/** Whether the call applies a view decorator that tells HTTP methods: `require_*` of Django or `api_view` of the REST framework. */
fun isDjangoDecorator(call: PyCallExpression): Boolean = NameResolverTools.isCalleeShortCut(
  call, DjangoFQNamesProvider.REQUIRE_HTTP_METHODS, DjangoFQNamesProvider.REQUIRE_GET, DjangoFQNamesProvider.REQUIRE_POST,
  DjangoFQNamesProvider.REQUIRE_SAFE, DrfFQNamesProvider.API_VIEW_DECORATOR)
