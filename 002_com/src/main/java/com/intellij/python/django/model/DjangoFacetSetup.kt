/*
 * Makes sure a module has a Django facet and fills in its settings file, project root and
 * manage.py paths, then sets the module's template language from the settings file. The facet sits
 * in a shared Ref, so FacetChangedLambda, run under a write action, reports that same facet to the
 * FacetManager after its configuration is edited. When no settings file is found, the user gets a
 * warning notification whose action opens the Django modules settings.
 */
package com.intellij.python.django.model

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.template.lang.core.templateLanguages.TemplatesService
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.django.facet.DjangoFacetType
import com.jetbrains.django.facet.DjangoFacetTypeKtUtil
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.django.util.VirtualFileUtil
import kotlin.jvm.internal.Ref

internal class DjangoFacetSetup(private val module: Module,
                                private val configurator: DjangoProjectCreatorAndConfigurator,
                                private val projectRoot: VirtualFile) {
  suspend operator fun invoke() {
    val facet = Ref.ObjectRef<DjangoFacet>()
    facet.element = DjangoFacet.getInstance(module)
    if (facet.element == null) {
      val configuration = DjangoFacetType.createDefaultConfiguration(module.project)
      DjangoFacetTypeKtUtil.createDjangoFacet(module, configuration)
    }
    // Fetched again because createDjangoFacet's result is not kept; if there is still no facet,
    // all facet configuration below is skipped.
    facet.element = DjangoFacet.getInstance(module)
    val djangoFacet = facet.element
    if (djangoFacet != null) {
      val settings = configurator.findSettings(module, projectRoot)
      if (settings != null) {
        val relativePath = VirtualFileUtil.getRelativePath(projectRoot, settings)
        // Stored relative to the project root when getRelativePath gives a path, otherwise as the
        // absolute path.
        djangoFacet.configuration.settingsFilePath = relativePath ?: settings.path
      }
      else {
        // Settings file not found: let the user pick it in the Django modules settings
        val notification = Notification(
          "Django Notifications",
          DjangoBundle.message("notification.configuration.settings.detect.failed.title"),
          DjangoBundle.message("notification.configuration.settings.detect.failed.content"),
          NotificationType.WARNING
        )
        val text = DjangoBundle.message("notification.configuration.settings.detect.failed.button.action")
        notification.addAction(ShowModulesSettingsAction(module, notification, text))
        notification.notify(module.project)
      }
      // A project root that is already set is kept; only a missing one is filled in.
      if (djangoFacet.configuration.projectRootPath == null) {
        djangoFacet.configuration.setProjectRootFolderFile(projectRoot)
      }

      val manage = projectRoot.findChild("manage.py")
      if (manage != null) {
        djangoFacet.configuration.manageFilePath = manage.path
      }

      val block = FacetChangedLambda(module, facet)
      writeAction(block)
    }

    // Runs whether or not a facet exists, and does nothing if no settings file is returned.
    val templatesService = TemplatesService.getInstance(module)
    val file = configurator.getSettingsFileFromIoThread(module)
    if (file != null) {
      templatesService.setTemplateLanguage(configurator.chooseTemplateLanguage(file))
    }
  }
}
