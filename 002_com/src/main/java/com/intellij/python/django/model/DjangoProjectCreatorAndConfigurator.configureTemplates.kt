package com.intellij.python.django.model

import com.intellij.openapi.application.EDT
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import com.intellij.python.django.templateFSLoader.PyDjangoTemplateFSLoader
import com.intellij.template.lang.core.templateLanguages.TemplatesService
import com.jetbrains.python.psi.PyFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

private suspend fun DjangoProjectCreatorAndConfigurator.configureTemplates(
  module: Module,
  settings: DjangoWizardSettingsHolder,
  contentRoot: VirtualFile,
  settingsFile: VirtualFile,
) {
  val templatesService = TemplatesService.getInstance(module)

  // add default django template files
  templatesService.generateTemplates(settings, contentRoot)

  // create templates folder in the specified location and configure it
  var folder: String? = settings.templatesFolder
  try {
    if (!folder.isNullOrBlank()) {
      var templatesFolder = File(folder)
      // Relative paths resolve against the content root; file system work runs on the IO
      // dispatcher.
      if (!templatesFolder.isAbsolute) templatesFolder = withContext(Dispatchers.IO) { resolveTemplatesFolder(contentRoot, folder) }
      folder = templatesFolder.getAbsolutePath()
      val folderFile: VirtualFile? = withContext(Dispatchers.IO) { findTemplatesFolder(folder) }
      if (folderFile == null) {
        createTemplatesFolderError(folder)
        // Returning here skips the VFS refresh and the template-language setup below.
        return
      }
      setTemplatesFolderInSettings(contentRoot, module, folderFile, settingsFile)
    }
  }
  catch (e: IOException) {
    // Unlike a missing folder, an IOException is reported and setup then continues.
    createTemplatesFolderError(folder)
  }

  // Asynchronous recursive refresh, so the VFS picks up the generated templates and folder.
  contentRoot.refresh(false, true)

  // merge in the template-dirs setting
  val templateLanguage = settings.templateLanguage
  val templateSettingsFile = getSettingsFileFromIoThread(module) as PyFile?
  if (templateSettingsFile == null || templateLanguage == null) return

  val loader = PyDjangoTemplateFSLoader.getForSettings(templateSettingsFile)

  // The module's language is set on the EDT before the loader receives it.
  withContext(Dispatchers.EDT) { setTemplatesLanguageOnEdt(module) }

  loader.setLanguage(templateLanguage)
}
