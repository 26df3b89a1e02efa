// Stand-in for the host (microservices plug-in): called members only.
package com.intellij.microservices.url

sealed class Authority {
  /** A host, with its port when one is given, e.g. `localhost:8000`. */
  data class Exact(val text: String) : Authority()
}

/** A URL path: exact segments and named variables. */
data class UrlPath(val segments: List<PathSegment>) {
  sealed class PathSegment {
    data class Exact(val value: String) : PathSegment()
    data class Variable(val variableName: String?) : PathSegment()
  }

  /** The path as text, variables shown as `{name}`, without a leading slash. */
  fun getPresentation(): String = segments.joinToString("/") {
    when (it) {
      is PathSegment.Exact -> it.value
      is PathSegment.Variable -> "{${it.variableName.orEmpty()}}"
    }
  }

  companion object {
    @JvmStatic
    fun fromExactString(string: String): UrlPath = UrlPath(string.split('/').map { PathSegment.Exact(it) })
  }
}

/** How a framework writes its routes: by default `{name}` marks a variable segment. */
abstract class FrameworkUrlPathSpecification {
  open fun parsePath(str: String): UrlPath = UrlPath(str.split('/').map {
    if (it.startsWith("{") && it.endsWith("}")) UrlPath.PathSegment.Variable(it.substring(1, it.length - 1)) else UrlPath.PathSegment.Exact(it)
  })
}

object HttpUrlResolver {
  /** No server is known for a plain HTTP application. */
  @JvmField
  val HTTP_AUTHORITY: List<Authority.Exact> = emptyList()
}

object UrlConstants {
  @JvmField
  val HTTP_METHODS: List<String> = listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS", "TRACE")

  @JvmField
  val HTTP_SCHEMES: List<String> = listOf("http://", "https://")
}
