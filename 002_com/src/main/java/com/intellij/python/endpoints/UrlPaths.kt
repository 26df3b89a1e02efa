package com.intellij.python.endpoints

import com.intellij.microservices.url.UrlPath

fun UrlPath.toStringWithLeadingSlash(): String = "/" + getPresentation().removePrefix("/")

/** One path for all [paths]: the segments they all start and end with, and `*` for what differs between. */
fun commonPathMasked(paths: Collection<UrlPath>): String {
  val distinct = paths.distinct()
  if (distinct.isEmpty()) return ""
  if (distinct.size == 1) return distinct.single().toStringWithLeadingSlash()
  val lists = distinct.map { it.segments }
  val shortest = lists.minOf { it.size }
  var prefix = 0
  while (prefix < shortest && lists.all { it[prefix] == lists[0][prefix] }) prefix++
  var suffix = 0
  while (suffix < shortest - prefix && lists.all { it[it.size - 1 - suffix] == lists[0][lists[0].size - 1 - suffix] }) suffix++
  val masked = lists[0].take(prefix) + UrlPath.PathSegment.Exact("*") + lists[0].takeLast(suffix)
  return UrlPath(masked).toStringWithLeadingSlash()
}

fun commonPathMasked(webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): String =
  commonPathMasked(webApplicationContexts.values.flatMap { it.urlPaths.map { (path, _) -> path } })

/** Each distinct URL path with the HTTP methods of the contexts it comes from. */
fun uniquePathHttpMethods(webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): Map<UrlPath, Collection<String>> {
  val result = LinkedHashMap<UrlPath, MutableSet<String>>()
  webApplicationContexts.values.forEach { urlPathsMethods ->
    urlPathsMethods.urlPaths.forEach { (path, _) -> result.getOrPut(path, ::LinkedHashSet).addAll(urlPathsMethods.httpMethods) }
  }
  return result
}

/** The distinct paths, each with its web application, that lead to an element. */
fun ancestorApplicationPaths(webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): Collection<Pair<ModuleWebApplication?, UrlPath>> =
  webApplicationContexts.flatMap { (application, urlPathsMethods) -> urlPathsMethods.urlPaths.map { (path, _) -> application to path } }.distinct()

/** The servers (host and port) of the web applications, as their providers tell them. */
fun authorities(webApplicationContexts: Map<ModuleWebApplication?, UrlPathsMethods>): Set<String> =
  webApplicationContexts.keys.filterNotNull()
    .flatMap { it.webApplication.provider.getAuthorities(it.webApplication.rootRouter) }
    .mapTo(LinkedHashSet()) { it.text }

/** The trailing segments that all [urlPaths] share, e.g. `users/` for `/api/users/` and `/v2/users/`. */
fun getCommonSuffixPath(urlPaths: Collection<Pair<UrlPath, PathElement?>>): String {
  val segmentLists = urlPaths.map { it.first.segments }
  if (segmentLists.isEmpty()) return ""
  var common = 0
  while (segmentLists.all { it.size > common } && segmentLists.map { it[it.size - 1 - common] }.distinct().size == 1) common++
  return UrlPath(segmentLists.first().takeLast(common)).getPresentation().removePrefix("/")
}
