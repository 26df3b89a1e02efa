// Stand-in for the host (Django plug-in): called members only.
package com.jetbrains.django.facet

import com.intellij.facet.Facet
import com.intellij.facet.FacetConfiguration
import com.intellij.facet.FacetManager
import com.intellij.facet.FacetType
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

/** Where a module's Django project is: paths of its settings (relative to the root), root and manage.py. */
class DjangoFacetConfiguration : FacetConfiguration {
  var settingsFilePath: String? = null
  var projectRootPath: String? = null
  var manageFilePath: String? = null

  fun setProjectRootFolderFile(file: VirtualFile?) { projectRootPath = file?.path }

  override fun toString(): String = "settings=$settingsFilePath root=$projectRootPath manage=$manageFilePath"
}

class DjangoFacet(module: Module, configuration: DjangoFacetConfiguration) :
  Facet<DjangoFacetConfiguration>(DjangoFacetType.getInstance(), module, "Django", configuration) {
  companion object {
    @JvmStatic
    fun getInstance(module: Module): DjangoFacet? = FacetManager.getInstance(module).getFacetByType(DjangoFacetType.getInstance())
    @JvmStatic
    fun isPresent(module: Module?): Boolean = module != null && getInstance(module) != null
    @JvmStatic
    fun isPresent(element: PsiElement): Boolean = isPresent(ModuleUtilCore.findModuleForPsiElement(element))
  }
}

class DjangoFacetType private constructor() : FacetType<DjangoFacet, DjangoFacetConfiguration>("django", "Django") {
  override fun createDefaultConfiguration(): DjangoFacetConfiguration = DjangoFacetConfiguration()
  override fun createFacet(module: Module, name: String, configuration: DjangoFacetConfiguration): DjangoFacet = DjangoFacet(module, configuration)

  companion object {
    private val instance = DjangoFacetType()
    @JvmStatic
    fun getInstance(): DjangoFacetType = instance
    @JvmStatic
    fun createDefaultConfiguration(project: Project): DjangoFacetConfiguration = DjangoFacetConfiguration()
  }
}

object DjangoFacetTypeKtUtil {
  @JvmStatic
  fun createDjangoFacet(module: Module, configuration: DjangoFacetConfiguration): DjangoFacet =
    DjangoFacet(module, configuration).also { FacetManager.getInstance(module).addFacet(it) }
}
