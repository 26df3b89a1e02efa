// Stand-in for the host (IDE platform): called members only. [Library] is in Library.java.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class LibraryTable {
  /**
   * Libraries live only in this in-memory list, whereas the platform saves its project table with
   * the project.
   */
  val libraries: MutableList<Library> = java.util.concurrent.CopyOnWriteArrayList()
  fun createLibrary(name: String): Library = Library(name).also { libraries += it }
}

object LibraryUtil {
  @JvmStatic
  fun createLibrary(table: LibraryTable, name: String): Library = table.createLibrary(name)
}

class LibraryTablesRegistrar private constructor() {
  private val key = Key.create<LibraryTable>("LibraryTable")
  fun getLibraryTable(project: Project): LibraryTable = synchronized(project) {
    project.getUserData(key) ?: LibraryTable().also { project.putUserData(key, it) }
  }

  companion object {
    private val instance = LibraryTablesRegistrar()
    @JvmStatic
    fun getInstance(): LibraryTablesRegistrar = instance
  }
}
