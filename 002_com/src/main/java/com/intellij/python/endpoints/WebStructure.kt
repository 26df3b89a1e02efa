package com.intellij.python.endpoints

import com.intellij.microservices.url.UrlPath
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.resolve.PyResolveImportUtil

internal val HTTP_ROUTER_PROVIDER_EP: ExtensionPointName<HttpRouterProvider> =
  ExtensionPointName.create("com.intellij.python.endpoints.httpRouterProvider")

/** A web application: a root router and the provider (framework) that found it. */
data class WebApplication(val rootRouter: HttpRouter, val provider: HttpRouterProvider, val title: String)

data class ModuleWebApplication(val module: Module, val webApplication: WebApplication)

/** The routers each provider found in [module], and the web applications among them. */
data class ModuleWebStructure(
  val module: Module,
  val providerRouters: Map<HttpRouterProvider, Collection<HttpRouter>>,
  val webApplications: Collection<WebApplication>,
)

/** The URL paths that lead to an element (each with the element to navigate back to) and its HTTP methods. */
data class UrlPathsMethods(val urlPaths: Collection<Pair<UrlPath, PathElement?>>, val httpMethods: Set<String>)

/**
 * The web structure of the project: for each module, the routers of every active provider, each root
 * router being a web application. Null when no provider is active for the project.
 */
fun getProjectWebStructure(project: Project): ProjectWebStructure? {
  val providers = HTTP_ROUTER_PROVIDER_EP.extensionList.filter { it.isActive(project) }
  if (providers.isEmpty()) return null
  return ProjectWebStructure(ModuleManager.getInstance(project).modules.map { module ->
    val providerRouters = providers.associateWith { it.findRouters(module) }
    val webApplications = providerRouters.flatMap { (provider, routers) ->
      routers.filter { it.root }.map { WebApplication(it, provider, it.title) }
    }
    ModuleWebStructure(module, providerRouters, webApplications)
  })
}

/** The path of a chain of path elements, root first: their paths joined. */
internal fun buildPath(chain: ArrayDeque<PathElement>): String =
  chain.joinToString("") { it.path }.replace(Regex("/{2,}"), "/")

/** The leaf that gutter icons of [element] sit on: its name when it has one, else its first leaf. */
internal fun getGutterActionsAnchor(element: PsiElement): PsiElement =
  (element as? PsiNameIdentifierOwner)?.nameIdentifier ?: PsiTreeUtil.getDeepestFirst(element)

/** Whether the Python package [packageName] can be imported in any module of the project. */
internal fun packageInstalledForAnyModule(project: Project, packageName: String): Boolean =
  ModuleManager.getInstance(project).modules.any { module ->
    PyResolveImportUtil.resolveQualifiedName(QualifiedName.fromDottedString(packageName), PyResolveImportUtil.fromModule(module)).isNotEmpty()
  }
