/*
 * When a project is opened from a directory, this sets up Django support for the project's first
 * module. The directory holding the Django package found under the base directory becomes a root
 * of a project-level library, and the module depends on that library. If the module has no Django
 * facet yet, facet detection is handed to a project service once the project is initialized. The
 * library work runs in a write action, and fillLib either commits or disposes each modifiable
 * model it opens.
 */
package com.intellij.python.django.customization

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ModuleRootModel
import com.intellij.openapi.roots.ModuleRootModificationUtil
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.impl.OrderEntryUtil
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.DirectoryProjectConfigurator
import com.intellij.python.django.util.DjangoUtil
import com.intellij.ultimate.PluginVerifier
import com.jetbrains.django.facet.DjangoFacet

class DjangoFacetConfigurator : DirectoryProjectConfigurator {
  override fun configureProject(project: Project, baseDir: VirtualFile, moduleRef: Ref<Module?>, isProjectCreatedWithWizard: Boolean) {
    PluginVerifier.verifyUltimatePlugin()
    var moduleToConfigureDjangoFacet: Module? = null
    val modules = ModuleManager.getInstance(project).modules
    // Only modules[0] is handled. With no modules, nothing is linked and no facet detection is
    // scheduled.
    if (modules.isNotEmpty()) {
      val module = modules[0]
      // The facet check runs before detectDjango changes any roots, so the choice reflects the
      // module as it was on entry.
      if (DjangoFacet.getInstance(module) == null) {
        moduleToConfigureDjangoFacet = module
      }
      detectDjango(module, baseDir)
    }
    if (moduleToConfigureDjangoFacet != null) {
      // Copying the var into a val lets the lambda capture a stable, non-null reference.
      val moduleToAddFacetTo = moduleToConfigureDjangoFacet
      StartupManager.getInstance(project).runWhenProjectIsInitialized {
        project.getService(DjangoFacetConfiguratorService::class.java)
          .detectDjangoFacetAsync(moduleToAddFacetTo, baseDir)
      }
    }
  }

  companion object {
    // Registers the directory containing the Django package as a library root of the module
    private fun detectDjango(module: Module, baseDir: VirtualFile) {
      val djangoRootPackage = DjangoUtil.findDjango(baseDir)
      // Nothing is added when Django sits directly in baseDir. For baseDir/venv/lib/django, the
      // root baseDir/venv/lib is added instead.
      if (djangoRootPackage != null && baseDir != djangoRootPackage.parent) {
        ApplicationManager.getApplication().runWriteAction {
          val rootModel = ModuleRootManager.getInstance(module)
          val djangoOrderEntry = findDjangoOrderEntry(rootModel)
          // An existing library named DJANGO_LIBRARY_NAME is reused. If that entry has no library,
          // nothing is changed.
          if (djangoOrderEntry != null) {
            val lib = djangoOrderEntry.library
            if (lib != null) {
              fillLib(djangoRootPackage, lib)
            }
          }
          else {
            val libTable = LibraryTablesRegistrar.getInstance().getLibraryTable(module.project)
            val lib = libTable.createLibrary(DJANGO_LIBRARY_NAME)
            fillLib(djangoRootPackage, lib)
            ModuleRootModificationUtil.addDependency(module, lib)
          }
        }
      }
    }

    private const val DJANGO_LIBRARY_NAME = "Django Lib"
    private fun fillLib(djangoRootPackage: VirtualFile, lib: Library) {
      val libModel = lib.getModifiableModel()
      // The package's parent is used as the root, so the package is importable under its own name
      // from it.
      val djangoUrl = djangoRootPackage.parent!!.url
      var rootFound = false
      for (url in libModel.getUrls(OrderRootType.CLASSES)) {
        if (djangoUrl == url) {
          rootFound = true
          break
        }
      }
      // The model is committed only when a root was added. Otherwise it is disposed, leaving the
      // library unchanged.
      if (!rootFound) {
        libModel.addRoot(djangoUrl, OrderRootType.CLASSES)
        libModel.commit()
      }
      else {
        libModel.dispose()
      }
    }

    private fun findDjangoOrderEntry(rootModel: ModuleRootModel): LibraryOrderEntry? {
      return OrderEntryUtil.findLibraryOrderEntry(rootModel, DJANGO_LIBRARY_NAME)
    }
  }
}
