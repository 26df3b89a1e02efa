/*
 * Turns the router attachments found in a Django URL file into attachments with resolved object
 * IDs. Each attachment's reference anchor is looked up in the file by offset and resolved to a
 * qualified name: a target variable, an include() module, an as_view() class, a decorated view
 * function or a plain reference. If none resolves, the ID is the file qName plus the offset. When
 * the reference resolves to a class, each of its methods decorated with @action gets an extra
 * attachment with its own URL prefix. The call-based resolver entry points return null, and a
 * separate check tells whether a file is the project's root URL conf.
 */
package com.intellij.python.django.endpoints

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.python.django.packages.restFramework.ref.DrfFQNamesProvider
import com.intellij.python.django.packages.restFramework.ref.DrfFunctionParameters
import com.intellij.python.endpoints.ObjectUID
import com.intellij.python.endpoints.Router
import com.intellij.python.endpoints.RouterAttachment
import com.intellij.python.endpoints.RouterResolver
import com.jetbrains.django.DjangoFunctionParams
import com.jetbrains.django.model.applications.DjangoUnnamedApplicationModelUtil
import com.jetbrains.django.model.modelApi.DjangoModelApi
import com.jetbrains.django.util.DjangoCoreUtil
import com.jetbrains.python.extensions.qName
import com.jetbrains.python.nameResolver.NameResolverTools
import com.jetbrains.python.psi.PyArgumentList
import com.jetbrains.python.psi.PyAssignmentStatement
import com.jetbrains.python.psi.PyAugAssignmentStatement
import com.jetbrains.python.psi.PyBoolLiteralExpression
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyDecorator
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyListLiteralExpression
import com.jetbrains.python.psi.PyParenthesizedExpression
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.PyTupleExpression
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.psi.types.PyType

object DjangoRouterResolver : RouterResolver {

  /**
   * Django routers are found by DjangoEndpointsIndex's own visitor and resolved by
   * DjangoHttpRouterProvider, so neither a call nor a variable's type tells one here.
   */
  override fun dumbResolve(callExpression: PyCallExpression): Router? = null

  /**
   * Returns null for every target and type, so no Django router is ever produced from an
   * assignment through this entry point.
   */
  override fun smartResolve(targetExpression: PyTargetExpression, type: PyType?): Router? = null

  /**
   * Register router in include function or include route nodes and in ViewSet, ApiView class on All/Actions.
   */
  internal fun resolveAttachments(
    routerAttachments: List<RouterAttachment>,
    pyFile: PyFile,
  ): List<RouterAttachment> {
    // Output keeps the input order; for each input, its @action attachments come before its own
    // attachment.
    val destination: MutableList<RouterAttachment> = mutableListOf()
    for (attachment in routerAttachments) {
      val generatedAttachments: MutableList<RouterAttachment> = mutableListOf()
      val offset = attachment.referenceAnchor.psiTextOffset
      // findElementAt yields the leaf token, and its parent is the enclosing expression, such as
      // the PyReferenceExpression around an identifier; an attachment with no element at its
      // offset is dropped from the result.
      val referencedElement = pyFile.findElementAt(offset)?.parent ?: continue

      // Extract static class decorators, like: apply @action decorator to ViewSetClass methods.
      if (referencedElement is PyReferenceExpression) {
        // An ambiguous resolve (more than one top-priority result) or a non-class target gives
        // null, so no action attachments are generated.
        val viewSetClass: PyClass? = PyUtil.multiResolveTopPriority(referencedElement.reference).singleOrNull() as? PyClass
        viewSetClass?.let { handleAttachmentToActionsInClassView(it, generatedAttachments, attachment) }
      }

      // Every attachment gets an objectUID; an unresolved one falls back to the file qName
      // plus offset, such as "app.urls.120".
      val resolvedQName = extractReferencedQNameFromAttachment(referencedElement, offset)
                          ?: createStubQName(pyFile, offset)
      // Only objectUID is replaced; anchors, prefix and context are copied from the input
      // attachment.
      generatedAttachments.add(
        RouterAttachment(
          definitionAnchor = attachment.definitionAnchor,
          referenceAnchor = attachment.referenceAnchor,
          urlPathPrefix = attachment.urlPathPrefix,
          objectUID = ObjectUID(resolvedQName),
          objectContext = attachment.objectContext,
        )
      )

      destination.addAll(generatedAttachments)
    }
    return destination
  }

  /**
   * Apply prefix of the @action decorator with *detail* and custom name path:
   * @action(detail=True, url_path="material-item")
   * def super_cool_view_to_your_money(request: Request):
   * ...
   * will bind prefix: "viewSet-route/<pk>/material-item/" to the attachment.
   * Without a non-empty url_path the function name is used as the path.
   * */
  private fun handleAttachmentToActionsInClassView(
    viewSetClass: PyClass,
    generatedAttachments: MutableList<RouterAttachment>,
    attachment: RouterAttachment,
  ) {

    val methods: Array<out PyFunction> = viewSetClass.methods
    // Methods are matched by the decorator name "action" alone; those without it map to null and
    // are skipped below.
    val result: Map<PyFunction, PyDecorator?> = methods.associateWith {
      it.decoratorList?.findDecorator("action")
    }

    for ((function, decorator) in result) {
      if (decorator == null) continue
      val uid = ObjectUID(function.qualifiedName.toString())
      generatedAttachments.add(
        RouterAttachment(
          definitionAnchor = attachment.definitionAnchor,
          referenceAnchor = attachment.referenceAnchor,
          urlPathPrefix = calculatePrefixForActionView(attachment.urlPathPrefix, function, decorator),
          objectUID = uid,
          objectContext = attachment.objectContext,
        )
      )
    }
  }

  private fun calculatePrefixForActionView(prefix: String, function: PyFunction, decorator: PyDecorator): String {
    val routeResult = StringBuilder(prefix)
    if (!routeResult.endsWith("/")) {
      routeResult.append("/")
    }
    val arguments = decorator.argumentList ?: return routeResult.toString()
    (arguments.getValueExpressionForParam(DrfFunctionParameters.ACTION_DETAIL) as? PyBoolLiteralExpression)?.let {
      if (it.value) {
        routeResult.append("<pk>/")
      }
    }
    // An empty url_path string counts as missing and falls back to the function name.
    val urlPath: String? =
      ((arguments.getValueExpressionForParam(DrfFunctionParameters.ACTION_URL_PATH) as? PyStringLiteralExpression)
        ?.takeIf { it.stringValue.isNotEmpty() }?.stringValue
      ?: function.name)
    routeResult.append(urlPath)
    // The trailing slash is added only after a non-empty path segment.
    if (!urlPath.isNullOrEmpty()) {
      routeResult.append("/")
    }
    return routeResult.toString()
  }

  /**
   * Checks run in a fixed order: target expression, then enclosing call, then plain reference. The
   * call lookup stops at an argument list, so it finds only a call whose callee holds the element.
   * Once such a call is found, its branch decides the result even when it is null.
   */
  private fun extractReferencedQNameFromAttachment(referencedElement: PsiElement, offset: Int): String? {
    if (referencedElement is PyTargetExpression) {
      return extractQName(referencedElement, offset)
    }
    PsiTreeUtil.getParentOfType(referencedElement, PyCallExpression::class.java, true, PyArgumentList::class.java)?.let { callExpression ->
      return when {
        /** include() */
        isInclude(callExpression) -> {
          extractResolvedIncludeArgumentName(callExpression)
        }

        /** Class based as_view() */
        isAsView(callExpression) -> {
          ((callExpression.callee?.firstChild as? PyReferenceExpression)?.let { asViewQualifier ->
            extractResolvedQNameFromReference(asViewQualifier)
          })
        }

        /** Django view decorators */
        isDjangoDecorator(callExpression) -> {
          // For decorator(view) the view is the first argument; for decorator(...)(view) the inner
          // call is the callee of an outer call, whose first argument is taken instead.
          val viewArgument = (callExpression.arguments.firstOrNull() as? PyReferenceExpression)
                             ?: (callExpression.parent as? PyCallExpression)?.arguments?.firstOrNull() as? PyReferenceExpression
                             ?: return null
          (PyUtil.multiResolveTopPriority(viewArgument.reference).singleOrNull() as? PyFunction)?.qualifiedName
        }
        else -> null
      }
    }
    if (referencedElement is PyReferenceExpression) {
      // Prefers the topmost chained reference, e.g. the whole views.index rather than views,
      // unless that chain sits directly in an assignment or augmented assignment.
      PsiTreeUtil.getTopmostParentOfType(referencedElement, PyReferenceExpression::class.java)?.let {
        if (it.parent !is PyAssignmentStatement && it.parent !is PyAugAssignmentStatement) {
          return extractResolvedQNameFromReference(it)
        }
      }
      return extractResolvedQNameFromReference(referencedElement)
    }
    return null
  }

  /**
   * Classes get the reference offset appended, e.g. "app.views.ItemViewSet.340", so separate
   * references to one class get distinct IDs. The offset defaults to 0 when none is given.
   */
  internal fun extractQName(pyElement: PsiElement, referenceOffset: Int = 0): String? {
    return when (pyElement) {
      is PyFile -> {
        evaluateRelativePathStringFromAppRoot(pyElement)
      }
      is PyFunction -> {
        pyElement.qualifiedName
      }
      is PyClass -> {
        "${pyElement.qualifiedName}.$referenceOffset"
      }
      is PyTargetExpression -> {
        // A target is accepted when there is no enclosing assignment or when the assigned value is
        // a reference, call, list or parenthesized expression; any other value, such as a string
        // literal, yields null.
        val assignedValue = PsiTreeUtil.getParentOfType(pyElement, PyAssignmentStatement::class.java, true)?.assignedValue
        if (assignedValue != null && (assignedValue !is PyReferenceExpression && assignedValue !is PyCallExpression &&
                                      assignedValue !is PyListLiteralExpression && assignedValue !is PyParenthesizedExpression)) {
          return null
        }
        pyElement.qualifiedName
      }
      else -> null
    }
  }

  /**
   * Provide custom QName string from the file QName and the offset. Used when no implementation QName could be extracted.
   * */
  fun createStubQName(
    pyFile: PyFile,
    offset: Int,
  ): String {
    return "${pyFile.qName}.$offset"
  }

  /** Resolve reference expression, taking the single top priority result. */
  private fun extractResolvedQNameFromReference(
    pyReferenceExpression: PyReferenceExpression,
  ): String? {
    // The reference's own offset is passed so that a class ID reflects where it was referenced.
    val pyElement = PyUtil.multiResolveTopPriority(pyReferenceExpression.reference).singleOrNull() as? PyElement ?: return null
    return extractQName(pyElement, pyReferenceExpression.textOffset)
  }

  private fun evaluateRelativePathStringFromAppRoot(file: PsiFile): String {
    // Without a project root, or when no relative path is found, the file qName is used instead.
    val appRoot = DjangoCoreUtil.getProjectRoot(file)

    if (appRoot != null) {
      val path = DjangoUnnamedApplicationModelUtil.evaluateRelativePathFromAppRoot(file, appRoot)
      // Segments are joined with dots and a trailing ".py" is cut, e.g. segments blog and urls.py
      // give "blog.urls".
      path?.joinToString(".")?.removeSuffix(".py")?.let { return@evaluateRelativePathStringFromAppRoot it }
    }

    return file.qName.toString()
  }

  /**
   *  Evaluate include expressions.
   *  include("module")
   *  include(("module", "module"))
   *  include(router.urls)
   */
  private fun extractResolvedIncludeArgumentName(callExpression: PyCallExpression): String? {
    val arguments = callExpression.argumentList ?: return null
    val result: String? = when (val includeArgument = arguments.getValueExpressionForParam(DjangoFunctionParams.INCLUDE_ARG)) {
      is PyStringLiteralExpression -> {
        // A string argument is used verbatim, e.g. include("blog.urls") gives "blog.urls".
        includeArgument.stringValue
      }
      is PyReferenceExpression -> {
        // For router.urls the ID comes from the router variable itself, found as the first child
        // reference, rather than from the urls attribute.
        if (NameResolverTools.isNameShortCut(includeArgument, DrfFQNamesProvider.ROUTER_URLS)) {
          val qualifier = PsiTreeUtil.findChildOfType(includeArgument, PyReferenceExpression::class.java)
                          ?: return null
          extractResolvedQNameFromReference(qualifier)
        }
        else {
          extractResolvedQNameFromReference(includeArgument)
        }
      }

      is PyParenthesizedExpression -> {
        // For include(("blog.urls", "blog")) the first tuple element is used if it is a string
        // literal, giving "blog.urls".
        PsiTreeUtil.getChildrenOfTypeAsList(includeArgument, PyTupleExpression::class.java).firstOrNull()
          ?.first()
          .let { it as? PyStringLiteralExpression }?.stringValue
      }
      else -> null
    }
    return result
  }

  internal fun isRootUrlConfFile(pyElement: PyElement): Boolean {
    if (pyElement !is PyFile) return false

    // Files outside a module or without a qName are never the root URL conf.
    val module = ModuleUtilCore.findModuleForPsiElement(pyElement)
                 ?: return false
    val targetFileQName = pyElement.qName
                          ?: return false
    // If the Django model cannot be created, the root qName is null and the comparison with the
    // file's non-null qName is false.
    val djangoModelApi = DjangoModelApi.create(module).successOrNull
    val urlConfFile = djangoModelApi?.urlConfFile
    val rootUrlFileQName = urlConfFile?.qName

    return targetFileQName == rootUrlFileQName
  }

}
