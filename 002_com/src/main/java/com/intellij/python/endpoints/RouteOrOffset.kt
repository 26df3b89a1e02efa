package com.intellij.python.endpoints

/**
 * An entry of the Django URL index: a route of a URL pattern (as key), or the offset of the view
 * the pattern routes to (as value).
 */
data class RouteOrOffset(val route: String?, val offset: Int) {
  constructor(offset: Int) : this(null, offset)
}
