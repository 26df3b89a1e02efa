/*
 * Describes a per-framework source of HTTP routers. Implementations say whether they apply to a
 * project, find routers in a module off the UI thread, and supply an icon and a URL path
 * specification. By default, every root router gets the standard HTTP authorities.
 */
package com.intellij.python.endpoints

import com.intellij.microservices.url.Authority
import com.intellij.microservices.url.FrameworkUrlPathSpecification
import com.intellij.microservices.url.HttpUrlResolver
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import org.jetbrains.annotations.ApiStatus
import javax.swing.Icon

@ApiStatus.Internal
interface HttpRouterProvider {

  val endpointIcon: Icon

  val webApplicationLogo: WebApplicationLogo
    get() = WebApplicationLogo.APP_NEUTRAL

  fun isActive(project: Project): Boolean

  val pathSpecification: FrameworkUrlPathSpecification

  fun getAuthorities(rootRouter: HttpRouter): List<Authority.Exact> {
    return HttpUrlResolver.HTTP_AUTHORITY
  }

  @RequiresBackgroundThread
  fun findRouters(module: Module): Collection<HttpRouter>

  /**
   * The route is not read here. Navigation and documentation both fall back to the handler's own
   * pointer, which may be null.
   */
  fun resolveRenderedEndpointNavigationPointer(route: Collection<RoutingTableRecord>, handler: HttpEndpointHandler): SmartPsiElementPointer<PsiElement>? {
    return handler.pointer
  }

  fun resolveRenderedEndpointDocumentationPointer(route: Collection<RoutingTableRecord>, handler: HttpEndpointHandler): SmartPsiElementPointer<PsiElement>? {
    return handler.pointer
  }
}
