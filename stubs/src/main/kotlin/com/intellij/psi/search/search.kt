// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

/** The files a search looks in. */
abstract class GlobalSearchScope(val project: Project?) {
  companion object {
    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {}
  }
}
