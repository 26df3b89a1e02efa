/*
 * Makes sure the module has a Django facet, then fills in the facet's configuration and sets the
 * module's template language. The facet is looked up, created from a default configuration if it
 * is missing, and then looked up again. The configuration gets the settings file path, the project
 * root folder and the path of manage.py, and the facet Ref is then handed to
 * ConfigureDjangoFacetWriteAction inside a write action. When no settings file is found, a warning
 * notification is shown with an action that lets the user configure the facet.
 */
package com.intellij.python.django.model

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.template.lang.core.templateLanguages.TemplatesService
import com.jetbrains.django.facet.DjangoFacet
import com.jetbrains.django.facet.DjangoFacetConfiguration
import com.jetbrains.django.facet.DjangoFacetType
import com.jetbrains.django.facet.DjangoFacetTypeKtUtil
import com.jetbrains.django.ui.DjangoBundle
import com.jetbrains.django.util.VirtualFileUtil
import kotlin.jvm.internal.Ref

internal class ConfigureDjangoFacetBlock(
  private val module: Module,
  private val configurator: DjangoProjectCreatorAndConfigurator,
  private val projectRoot: VirtualFile,
  private val contentRoot: VirtualFile,
) {
  suspend fun run() {
    val facet = Ref.ObjectRef<DjangoFacet>()
    facet.element = DjangoFacet.getInstance(module)
    if (facet.element == null) {
      val configuration = DjangoFacetType.createDefaultConfiguration(module.project)
      // The non-null assertion throws if the default configuration comes back null.
      DjangoFacetTypeKtUtil.createDjangoFacet(module, configuration!!)
    }
    // Look the facet up again, it may have just been created
    facet.element = DjangoFacet.getInstance(module)
    // If the facet still cannot be found, all configuration steps are skipped, but the template
    // language below is still set.
    if (facet.element != null) {
      val settings = configurator.findSettings(projectRoot, contentRoot, module.project)
      if (settings != null) {
        // When no relative path is returned, the settings file's absolute path is stored instead.
        val relativePath = VirtualFileUtil.getRelativePath(projectRoot, settings)
        (facet.element.configuration as DjangoFacetConfiguration).settingsFilePath = relativePath ?: settings.path
      }
      else {
        val notification = Notification(
          "Django Notifications",
          DjangoBundle.message("notification.configuration.settings.detect.failed.title"),
          DjangoBundle.message("notification.configuration.settings.detect.failed.content"),
          NotificationType.WARNING
        )
        val buttonAction: String = DjangoBundle.message("notification.configuration.settings.detect.failed.button.action")
        notification.addAction(ConfigureDjangoFacetNotificationAction(module, notification, buttonAction))
        notification.notify(module.project)
      }
      // A project root that is already configured is kept; projectRoot is only filled in when none
      // is set.
      if ((facet.element.configuration as DjangoFacetConfiguration).projectRootPath == null) {
        (facet.element.configuration as DjangoFacetConfiguration).projectRootFolderFile = projectRoot
      }
      // Only the top level of projectRoot is searched; a manage.py in a subfolder is not found.
      val managePy = projectRoot.findChild("manage.py")
      if (managePy != null) {
        (facet.element.configuration as DjangoFacetConfiguration).manageFilePath = managePy.path
      }
      // The Ref holder itself is passed, so the write action works on the same facet that was just
      // configured.
      writeAction(ConfigureDjangoFacetWriteAction(module, facet))
    }
    val templatesService = TemplatesService.getInstance(module)
    // With no settings file the method returns early, and the template language stays unchanged.
    val settingsFile = configurator.getSettingsFileFromIoThread(module) ?: return
    templatesService.templateLanguage = configurator.chooseTemplateLanguage(settingsFile)
  }
}
