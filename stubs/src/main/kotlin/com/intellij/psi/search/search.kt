// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The files a search looks in. */
abstract class GlobalSearchScope(val project: Project?) {
  /** Whether the scope holds [file]; the whole scope (project and libraries) holds every file. */
  open fun contains(file: VirtualFile): Boolean = true

  companion object {
    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {}
    @JvmStatic
    fun everythingScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {}

    /** The files in and below [folders]. */
    @JvmStatic
    fun filesInFolders(project: Project?, folders: Collection<String>): GlobalSearchScope = object : GlobalSearchScope(project) {
      override fun contains(file: VirtualFile): Boolean = folders.any { file.path == it || file.path.startsWith("$it/") }
    }
  }
}

/** Where a word occurs, as bits of an occurrence mask. */
object UsageSearchContext {
  const val IN_CODE: Int = 1
  const val IN_COMMENTS: Int = 2
  const val IN_STRINGS: Int = 4
}
