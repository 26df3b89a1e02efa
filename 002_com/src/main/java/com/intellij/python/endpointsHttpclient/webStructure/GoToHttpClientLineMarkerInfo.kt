/*
 * Builds gutter markers that open requests in the HTTP client for the URL paths served at an
 * anchor. The builder gathers authorities and unique path-to-methods pairs from all web
 * application contexts, then lazily maps each pair to one marker on the same anchor. Each marker's
 * tooltip and click handler are built from the same filtered method list. A click logs usage,
 * assembles a UrlPathContext limited to HTTP schemes, the gathered authorities, those methods and
 * that single path, and hands navigation to the HTTP client's marker builder.
 */
package com.intellij.python.endpointsHttpclient.webStructure

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.httpClient.RestClientIcons
import com.intellij.httpClient.http.request.microservices.OpenInHttpClientLineMarkerBuilder
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.UrlPathsMethods
import com.intellij.python.endpoints.WebStructureLineMarkerInfo
import com.intellij.python.endpoints.WebStructureMultiLineMarkerInfoBuilder
import com.intellij.python.endpoints.WebStructureUsagesCollector
import com.intellij.python.endpoints.authorities
import com.intellij.python.endpoints.toStringWithLeadingSlash
import com.intellij.python.endpoints.uniquePathHttpMethods
import com.intellij.python.endpointsHttpclient.PyEndpointsHttpclientBundle

internal class GoToHttpClientLineMarkerInfo private constructor(
    element: PsiElement,
    tooltipProvider: (PsiElement) -> String,
    navHandler: GutterIconNavigationHandler<PsiElement>
) : WebStructureLineMarkerInfo(
    element = element,
    icon = RestClientIcons.Http_requests_filetype,
    tooltipProvider = tooltipProvider,
    accessibleNameProvider = { PyEndpointsHttpclientBundle.message("web.structure.line.marker.go.to.http.client.accessible.name") },
    navHandler = navHandler
) {
    companion object {
        /**
         * Methods that can go into a request template. When a path has two or more methods, the
         * others are dropped.
         */
        private val HTTP_METHODS_FOR_TEMPLATE = setOf("GET", "POST", "PUT", "PATCH", "DELETE")
    }

    class GoToHttpClientMultiLineMarkerInfoBuilder() : WebStructureMultiLineMarkerInfoBuilder {
        override fun build(anchor: PsiElement, webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): Sequence<WebStructureLineMarkerInfo> {
            val authorities = authorities(webApplicationContexts)
            val uniqueUrlPathMethods = uniquePathHttpMethods(webApplicationContexts)
            // The sequence is lazy, so tooltips and handlers are only created as markers are
            // consumed. Every marker shares the same authorities set, so each request can target
            // any authority found in any context.
            return uniqueUrlPathMethods.asSequence().map { (urlPath, httpMethods) ->
                val filteredHttpMethods = filterHttpMethods(httpMethods)
                val tooltipProvider = buildTooltipProvider(urlPath, filteredHttpMethods)
                val navHandler = buildNavHandler(anchor, authorities, urlPath, filteredHttpMethods)
                GoToHttpClientLineMarkerInfo(
                    element = anchor,
                    tooltipProvider = tooltipProvider,
                    navHandler = navHandler
                )
            }
        }

        private fun buildNavHandler(
            element: PsiElement,
            authorities: Set<String>,
            urlPath: UrlPath,
            httpMethods: Collection<String>
        ): GutterIconNavigationHandler<PsiElement> {
            // The captured anchor supplies only the project. The element forwarded to navigate is
            // the one given at click time.
            return GutterIconNavigationHandler<PsiElement> { event, psiElement ->
                WebStructureUsagesCollector.logGoToHttpClient()
                val urlPathContext = UrlPathContext.supportingSchemes(UrlConstants.HTTP_SCHEMES)
                    .withAuthorities(authorities)
                    .withMethods(httpMethods)
                    .subContexts(listOf(urlPath))
                val builder = OpenInHttpClientLineMarkerBuilder.fromUrlPathContext(element.project, urlPathContext, false)
                // If the HTTP client builder returns null, or has no navigation handler, the click
                // ends after logging.
                builder?.navigationHandler()?.navigate(event, psiElement)
            }
        }

        private fun buildTooltipProvider(urlPath: UrlPath, httpMethods: Collection<String>): (PsiElement) -> String {
            // At most three methods are shown. For example, GET, POST, PUT, PATCH becomes
            // "GET|POST|PUT|...". An empty list yields an empty string, so the request text then
            // starts with a space before the path.
            val httpMethodsPresentation = httpMethods.joinToString(separator = "|", limit = 3) { it }
            val urlPathPresentation = urlPath.toStringWithLeadingSlash()
            val httpRequestPresentation = "$httpMethodsPresentation $urlPathPresentation"
            // The message is built from text fixed at build time. The lambda ignores the element
            // it is given.
            return { _ -> PyEndpointsHttpclientBundle.message("web.structure.line.marker.go.to.http.client", httpRequestPresentation) }
        }

        // With more than one method, keep only those usable in a request template
        private fun filterHttpMethods(httpMethods: Collection<String>): Collection<String> {
            // A single method is kept even if it is outside the template set, so a lone HEAD
            // survives. [GET, OPTIONS] becomes [GET]. [HEAD, OPTIONS] becomes empty, which leaves
            // the tooltip and the request context with no methods.
            return if (httpMethods.size in 0..1) httpMethods else httpMethods.filter { it in HTTP_METHODS_FOR_TEMPLATE }
        }
    }
}
