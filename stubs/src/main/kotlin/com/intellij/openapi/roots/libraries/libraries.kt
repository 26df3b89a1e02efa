// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.util.Key
import standin.host.HostLog

/** A named set of root URLs. */
class Library(val name: String) {
  private val roots = mutableMapOf<OrderRootType, List<String>>()

  fun getUrls(type: OrderRootType): Array<String> = roots[type].orEmpty().toTypedArray()
  fun getModifiableModel(): ModifiableModel = ModifiableModel()

  inner class ModifiableModel {
    private val copy = roots.toMutableMap()
    fun getUrls(type: OrderRootType): Array<String> = copy[type].orEmpty().toTypedArray()
    fun addRoot(url: String, type: OrderRootType) { copy[type] = copy[type].orEmpty() + url }
    fun commit() {
      roots.clear(); roots.putAll(copy)
      HostLog.event("library $name roots: ${roots.values.flatten()}")
    }
  }
}

class LibraryTable {
  val libraries: MutableList<Library> = java.util.concurrent.CopyOnWriteArrayList()
  fun createLibrary(name: String): Library = Library(name).also { libraries += it }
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
