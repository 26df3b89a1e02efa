package com.intellij.python.django.endpoints

import com.intellij.microservices.url.FrameworkUrlPathSpecification
import com.intellij.microservices.url.UrlPath

/**
 * Django routes: `<int:pk>` or `<pk>` in a `path()` route, and `(?P<pk>...)` in a `re_path()`
 * pattern, are variable segments; a pattern's `^` and `$` are dropped.
 */
object DjangoUrlPathSpecification : FrameworkUrlPathSpecification() {
  private val CONVERTER = Regex("^<(?:\\w+:)?(\\w+)>$")
  private val NAMED_GROUP = Regex("\\(\\?P<(\\w+)>")

  override fun parsePath(str: String): UrlPath {
    val path = str.replace("^", "").replace("$", "").removePrefix("/")
    return UrlPath(path.split('/').map { segment ->
      val name = CONVERTER.find(segment)?.groupValues?.get(1) ?: NAMED_GROUP.find(segment)?.groupValues?.get(1)
      if (name != null) UrlPath.PathSegment.Variable(name) else UrlPath.PathSegment.Exact(segment)
    })
  }
}
