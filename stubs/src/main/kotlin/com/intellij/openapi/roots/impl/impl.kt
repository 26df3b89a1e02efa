// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.roots.impl

import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleRootModel

object OrderEntryUtil {
  @JvmStatic
  fun findLibraryOrderEntry(model: ModuleRootModel, libraryName: String): LibraryOrderEntry? =
    model.orderEntries.filterIsInstance<LibraryOrderEntry>().firstOrNull { it.library?.name == libraryName }
}
