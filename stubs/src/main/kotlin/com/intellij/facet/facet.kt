// Stand-in for the host (IDE platform): called members only.
package com.intellij.facet

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic
import standin.host.HostLog

interface FacetConfiguration

/** A framework's settings attached to a module. */
open class Facet<C : FacetConfiguration>(val type: FacetType<*, *>, val module: Module, val name: String, val configuration: C)

abstract class FacetType<F : Facet<C>, C : FacetConfiguration>(val stringId: String, val presentableName: String) {
  abstract fun createDefaultConfiguration(): C
  abstract fun createFacet(module: Module, name: String, configuration: C): F
}

interface FacetManagerListener {
  fun facetAdded(facet: Facet<*>) {}
}

class FacetManager private constructor(private val module: Module) {
  private val facets = java.util.concurrent.CopyOnWriteArrayList<Facet<*>>()

  fun <F : Facet<*>> getFacetByType(type: FacetType<F, *>): F? {
    @Suppress("UNCHECKED_CAST")
    return facets.firstOrNull { it.type === type } as F?
  }
  val allFacets: Array<Facet<*>> get() = facets.toTypedArray()

  fun addFacet(facet: Facet<*>) {
    facets += facet
    HostLog.event("facet added: ${facet.name} to ${module.name}")
    module.project.messageBus.syncPublisher(FACETS_TOPIC).facetAdded(facet)
  }
  /**
   * Only logs here. The platform's FacetManager also tells the project's facet listeners that the
   * configuration changed, but no listener hears of it in this stub.
   */
  fun facetConfigurationChanged(facet: Facet<*>?) {
    HostLog.event("facet configuration changed: ${facet?.name} ${facet?.configuration}")
  }

  companion object {
    /** Facets added to the modules of a project, told on the project's bus. */
    @JvmField
    val FACETS_TOPIC: Topic<FacetManagerListener> = Topic("facet changes", FacetManagerListener::class.java)
    private val KEY = Key.create<FacetManager>("FacetManager")
    @JvmStatic
    fun getInstance(module: Module): FacetManager = synchronized(module) {
      module.getUserData(KEY) ?: FacetManager(module).also { module.putUserData(KEY, it) }
    }
  }
}
