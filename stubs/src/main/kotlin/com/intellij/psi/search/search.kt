// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

/** The files a search looks in. */
abstract class GlobalSearchScope(val project: Project?) {
  companion object {
    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {}
    @JvmStatic
    fun everythingScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {}
  }
}

/** Where a word occurs, as bits of an occurrence mask. */
object UsageSearchContext {
  const val IN_CODE: Int = 1
  const val IN_COMMENTS: Int = 2
  const val IN_STRINGS: Int = 4
}
