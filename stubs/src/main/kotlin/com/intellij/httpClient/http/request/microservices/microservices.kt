// Stand-in for the host (HTTP Client plug-in): called members only. The HTTP Client can't be had: a
// click records the request it would open.
package com.intellij.httpClient.http.request.microservices

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import standin.host.HostLog

class OpenInHttpClientLineMarkerBuilder private constructor(project: Project, val context: UrlPathContext) {
  /** The requests the HTTP Client would be opened with: one per method, on each authority (or none). */
  val requests: List<String>
    get() = context.methods.ifEmpty { setOf("GET") }.flatMap { method ->
      context.paths.flatMap { path ->
        context.authorities.ifEmpty { setOf("") }.map { authority ->
          "$method ${if (authority.isEmpty()) "" else context.schemes.first() + authority}/${path.getPresentation()}"
        }
      }
    }

  fun navigationHandler(): GutterIconNavigationHandler<PsiElement> = GutterIconNavigationHandler { _, _ ->
    requests.forEach { HostLog.event("http client request: $it") }
  }

  companion object {
    /** A builder for a context with at least one path, else null. */
    @JvmStatic
    fun fromUrlPathContext(project: Project, context: UrlPathContext, forceShowPopup: Boolean): OpenInHttpClientLineMarkerBuilder? =
      if (context.paths.isEmpty()) null else OpenInHttpClientLineMarkerBuilder(project, context)
  }
}
