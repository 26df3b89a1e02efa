/*
 * Builds gutter markers that open the Endpoints tool window filtered to the endpoints of one web
 * application context. The builder makes one marker per map entry. For each entry, buildFilter
 * derives a query string, and that same string is shown in the tooltip and passed to the
 * navigation handler. isAvailable gates the builder on the "Endpoints" tool window being
 * registered.
 */
package com.intellij.python.endpointsMicroservicesUI.webStructure

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.microservices.endpoints.EndpointsProjectModel
import com.intellij.microservices.ui.MicroservicesUIIcons
import com.intellij.microservices.ui.flat.getActiveEndpointsView
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.UrlPathsMethods
import com.intellij.python.endpoints.WebApplicationEndpointsProjectModel
import com.intellij.python.endpoints.WebStructureLineMarkerInfo
import com.intellij.python.endpoints.WebStructureMultiLineMarkerInfoBuilder
import com.intellij.python.endpoints.WebStructureUsagesCollector
import com.intellij.python.endpoints.getCommonSuffixPath
import com.intellij.python.endpointsMicroservicesUI.PyEndpointsMicroservicesUIBundle

/**
 * The constructor is private, so only the nested builder creates these markers; the accessible
 * name is fixed text from the bundle, while the tooltip and click action vary per marker.
 */
class ShowAllEndpointsLineMarkerInfo private constructor(
  element: PsiElement,
  tooltipProvider: (PsiElement) -> String,
  navHandler: GutterIconNavigationHandler<PsiElement>,
) : WebStructureLineMarkerInfo(element, MicroservicesUIIcons.ToolWindowEndpoints,
                               tooltipProvider,
                               {
                                 PyEndpointsMicroservicesUIBundle.message(
                                   "web.structure.line.marker.show.all.endpoints.accessible.name")
                               },
                               navHandler) {

  class ShowAllEndpointsMultiLineMarkerInfoBuilder : WebStructureMultiLineMarkerInfoBuilder {

    override fun isAvailable(project: Project): Boolean {
      // This tool window id must match the one looked up in buildNavHandler, or markers would be
      // offered but do nothing when clicked.
      return ToolWindowManager.getInstance(project).getToolWindow("Endpoints") != null
    }

    override fun build(anchor: PsiElement, webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): Sequence<WebStructureLineMarkerInfo> {
      // Only the first registered EndpointsProjectModel is consulted; when none is registered this
      // is null, and buildFilter falls back to the "module:" form.
      val endpointsProjectModel = EndpointsProjectModel.EP_NAME.extensionList.firstOrNull()
      // The mapping is lazy, so each filter is computed only when the caller iterates the
      // sequence.
      return webApplicationContexts.asSequence().map { (moduleWebApplication, urlPathsMethods) ->
        val filter = buildFilter(urlPathsMethods, endpointsProjectModel, moduleWebApplication)

        ShowAllEndpointsLineMarkerInfo(anchor,
                                       {
                                         PyEndpointsMicroservicesUIBundle.message("web.structure.line.marker.show.all.endpoints", filter)
                                       },
                                       buildNavHandler(filter))
      }
    }

    private fun buildNavHandler(filter: String): GutterIconNavigationHandler<PsiElement> {
      // Each click is logged even if the tool window is missing; the filter is applied inside the
      // show callback.
      return GutterIconNavigationHandler<PsiElement> { _, element ->
        WebStructureUsagesCollector.logShowAllEndpoints()
        val project = element.project
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Endpoints")
        toolWindow?.show {
          getActiveEndpointsView(project)?.showEndpoints(filter)
        }
      }
    }

    private fun buildFilter(urlPathsMethods: UrlPathsMethods,
                            endpointsProjectModel: EndpointsProjectModel?,
                            moduleWebApplication: ModuleWebApplication?): String {
      val pathFilter = getCommonSuffixPath(urlPathsMethods.urlPaths)

      // A null application yields an empty context, and trim removes the leading space: with
      // suffix "users" the result is "/users", and with module "app" it is "module: app /users".
      val contextFilter =
        moduleWebApplication?.let {
          if (endpointsProjectModel is WebApplicationEndpointsProjectModel) {
            "${endpointsProjectModel.moduleQueryTag}: ${it.webApplication.title}"
          }
          else "module: ${it.module.name}"
        }.orEmpty()

      return "$contextFilter /$pathFilter".trim()
    }
  }
}
