// Stand-in for the host (IDE platform): called members only.
package com.intellij.facet

import com.intellij.openapi.module.Module

/** A framework's settings attached to a module. */
abstract class Facet<C>(val module: Module, val name: String, val configuration: C)

/** The facets of a module. */
class FacetManager private constructor() {
  private val facets = java.util.concurrent.CopyOnWriteArrayList<Facet<*>>()

  val allFacets: Array<Facet<*>> get() = facets.toTypedArray()

  fun addFacet(facet: Facet<*>) {
    facets += facet
  }

  companion object {
    private val KEY = com.intellij.openapi.util.Key.create<FacetManager>("facet.manager")

    @JvmStatic
    fun getInstance(module: Module): FacetManager = module.getUserData(KEY) ?: synchronized(module) {
      module.getUserData(KEY) ?: FacetManager().also { module.putUserData(KEY, it) }
    }
  }
}
