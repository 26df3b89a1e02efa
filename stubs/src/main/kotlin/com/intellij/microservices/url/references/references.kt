// Stand-in for the host (microservices plug-in): called members only.
package com.intellij.microservices.url.references

import com.intellij.microservices.url.UrlPath

/** Schemes, authorities, HTTP methods and paths that a URL may take. */
data class UrlPathContext(
  val schemes: List<String>,
  val authorities: Set<String> = emptySet(),
  val methods: Set<String> = emptySet(),
  val paths: List<UrlPath> = emptyList(),
) {
  fun withAuthorities(authorities: Collection<String>): UrlPathContext = copy(authorities = this.authorities + authorities)
  fun withMethods(methods: Collection<String>): UrlPathContext = copy(methods = this.methods + methods)
  fun subContexts(paths: List<UrlPath>): UrlPathContext = copy(paths = this.paths + paths)

  companion object {
    @JvmStatic
    fun supportingSchemes(schemes: List<String>): UrlPathContext = UrlPathContext(schemes)
  }
}
