// Stand-in for the host (IDE platform, PSI): called members only.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Where to look: a set of files. */
open class SearchScope

/** The files a search looks in: by default the project's own files, those below its folder. */
open class GlobalSearchScope(val project: Project?) : SearchScope() {
  open fun contains(file: VirtualFile): Boolean = project?.basePath?.let { file.path.startsWith("$it/") } == true

  companion object {
    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
      override fun contains(file: VirtualFile): Boolean = true
    }
    @JvmStatic
    fun everythingScope(project: Project): GlobalSearchScope = allScope(project)

    /** The files in and below [folders]. */
    @JvmStatic
    fun filesInFolders(project: Project?, folders: Collection<String>): GlobalSearchScope = object : GlobalSearchScope(project) {
      override fun contains(file: VirtualFile): Boolean = folders.any { file.path == it || file.path.startsWith("$it/") }
    }
  }
}

object ProjectScope {
  @JvmStatic
  fun getProjectScope(project: Project): GlobalSearchScope = GlobalSearchScope(project)
}

/** Where a word occurs, as bits of an occurrence mask. */
object UsageSearchContext {
  const val IN_CODE: Int = 1
  const val IN_COMMENTS: Int = 2
  const val IN_STRINGS: Int = 4
}
