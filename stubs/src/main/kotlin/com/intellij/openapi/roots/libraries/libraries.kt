// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.roots.OrderRootType

/** A named set of roots by kind; changes are kept on [ModifiableModel.commit]. */
class Library(val name: String) {
  private val roots = mutableMapOf<OrderRootType, MutableList<String>>()

  fun getUrls(type: OrderRootType): Array<String> = roots[type].orEmpty().toTypedArray()

  val modifiableModel: ModifiableModel get() = ModifiableModel()

  inner class ModifiableModel {
    private val added = mutableListOf<Pair<OrderRootType, String>>()
    fun addRoot(url: String, type: OrderRootType) { added += type to url }
    fun commit() { added.forEach { (type, url) -> roots.getOrPut(type) { mutableListOf() } += url } }
  }
}

class LibraryTable {
  val libraries = mutableListOf<Library>()
}

object LibraryUtil {
  @JvmStatic
  fun createLibrary(table: LibraryTable, name: String): Library = Library(name).also { table.libraries += it }
}
