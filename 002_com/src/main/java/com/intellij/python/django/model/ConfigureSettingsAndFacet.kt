/*
 * Finishes a newly created Django project by editing its generated files. If a settings file is
 * found, it is refreshed, the app name and admin choice go to ModifyInstalledAppsCommand in a
 * write action, and the document is saved on the EDT. If admin is disabled, the admin URLs in
 * urls.py beside the settings file are commented out. Facet and template setup run only after
 * these edits, and all documents are saved at the end.
 */
package com.intellij.python.django.model

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import com.jetbrains.python.newProject.collector.PythonNewProjectWizardCollector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DjangoProjectCreatorAndConfigurator.configureSettingsAndFacet(
  settingsHolder: DjangoWizardSettingsHolder,
  module: Module,
  projectRoot: VirtualFile,
  appName: String?,
) {
  val enableAdmin = settingsHolder.isEnableAdmin
  val project = module.project
  val fileDocumentManager = FileDocumentManager.getInstance()
  val settingsFile = findSettings(module, projectRoot)
  PythonNewProjectWizardCollector.logDjangoAdminSelected(settingsHolder.isEnableAdmin)

  settingsFile?.apply {
    // Synchronous, recursive refresh so the VFS sees the file just written to disk.
    refresh(false, true)
    val settings = getDocumentInBackgroundThread(fileDocumentManager, this)
    settings?.let { setDocument ->
      val appsToAdd = HashSet<String>()
      appName?.let { name ->
        val fullAppName = getFullAppName(name, module)
        // If getFullAppName yields null, the bare name (for example "polls") is added instead.
        appsToAdd.add(fullAppName ?: name)
      }
      writeAction {
        ModifyInstalledAppsCommand(project, enableAdmin, this@configureSettingsAndFacet, setDocument, appsToAdd)()
      }
      withContext(Dispatchers.EDT) {
        fileDocumentManager.saveDocument(setDocument)
      }
    }
  }

  if (!enableAdmin) {
    // With no settings file, urls.py is looked up in the project root.
    val root = if (settingsFile != null) settingsFile.parent!! else projectRoot
    val urlsFile = root.findChild("urls.py")
    urlsFile?.let { file ->
      file.refresh(false, false)

      val urls = getDocumentInBackgroundThread(fileDocumentManager, file)
      urls?.let { urlText ->
        commentAdminUrls(urlText, project)
        withContext(Dispatchers.EDT) {
          fileDocumentManager.saveDocument(urlText)
        }
      }
    }
  }

  configureDjangoFacet(module, projectRoot)

  // Template setup needs the settings file, so it is skipped when none was found.
  settingsFile?.let {
    configureTemplates(module, projectRoot, settingsHolder, it)
  }

  withContext(Dispatchers.EDT) {
    fileDocumentManager.saveAllDocuments()
  }
}
