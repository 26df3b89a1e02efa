// Stand-in for the host (IDE platform): called members only.
package com.intellij.facet.ui

import com.intellij.facet.Facet
import com.intellij.facet.FacetManager
import com.intellij.facet.FacetType
import com.intellij.ide.util.frameworkSupport.FrameworkSupportConfigurableBase
import com.intellij.ide.util.frameworkSupport.FrameworkSupportModel
import com.intellij.ide.util.frameworkSupport.FrameworkVersion
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.roots.ModifiableRootModel
import javax.swing.JComponent

class ValidationResult(val errorMessage: String?) {
  val isOk: Boolean get() = errorMessage == null

  companion object {
    @JvmField val OK = ValidationResult(null)
  }
}

abstract class FacetEditorValidator {
  abstract fun check(): ValidationResult
}

interface FacetValidatorsManager {
  fun registerValidator(validator: FacetEditorValidator, vararg componentsToWatch: JComponent)
  fun validate()
}

/** Adds a framework to a module by creating its facet (extension point `com.intellij.frameworkSupport`). */
abstract class FacetBasedFrameworkSupportProvider<F : Facet<*>>(private val facetType: FacetType<F, *>) {
  abstract fun setupConfiguration(facet: F?, rootModel: ModifiableRootModel?, version: FrameworkVersion?)
  open fun isEnabledForModuleType(moduleType: ModuleType<*>): Boolean = true
  abstract fun createConfigurable(model: FrameworkSupportModel): FrameworkSupportConfigurableBase
  open fun onFacetCreated(facet: F, rootModel: ModifiableRootModel, version: FrameworkVersion?) {}

  /** What the host does when the user confirms: create the facet, set it up, then hand it over. */
  fun addSupport(module: Module, rootModel: ModifiableRootModel, version: FrameworkVersion?) {
    @Suppress("UNCHECKED_CAST")
    val type = facetType as FacetType<F, com.intellij.facet.FacetConfiguration>
    val facet = type.createFacet(module, type.presentableName, type.createDefaultConfiguration())
    FacetManager.getInstance(module).addFacet(facet)
    setupConfiguration(facet, rootModel, version)
    onFacetCreated(facet, rootModel, version)
  }
}
