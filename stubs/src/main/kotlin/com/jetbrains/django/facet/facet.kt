// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.facet

import com.intellij.facet.Facet
import com.intellij.facet.FacetManager
import com.intellij.openapi.module.Module

/** Where a module's Django project lives: paths relative to the module's folder. */
class DjangoFacetConfiguration {
  var settingsFilePath: String = ""
  var projectRootPath: String = ""
  var manageFilePath: String = ""
}

class DjangoFacet(module: Module, configuration: DjangoFacetConfiguration) : Facet<DjangoFacetConfiguration>(module, "Django", configuration) {
  companion object {
    @JvmStatic
    fun getInstance(module: Module): DjangoFacet? = FacetManager.getInstance(module).allFacets.filterIsInstance<DjangoFacet>().firstOrNull()

    @JvmStatic
    fun isPresent(module: Module): Boolean = getInstance(module) != null
  }
}
